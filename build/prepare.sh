#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class paths (the test-only ones apart, where surefire looks for no tests), links the app's resources with aapt (R.java for the app, the
# mobile library and each AAR package, and the resource table Robolectric reads), and makes the
# TLS key of the stand-in server in stubs/server.
set -euo pipefail
base=$1
target=$base/target
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen" "$target/aar-test-classes" "$target/stub-uploads"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools"

res=()
packages=org.selmevia.mobile.thematrix
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -qo "$aar" -d "$dir"
    dest=$target/classes
    case $name in androidx.test.*) dest=$target/aar-test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
done

aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --auto-add-overlay --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$base/src/main/assets" \
    -F "$target/childhotline.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/childhotline.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=org.norreren.childhotline
PROPS

if [ ! -f "$target/stub-tls.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=forms.example \
        -ext SAN=dns:forms.example,dns:api.example,dns:app.example -storetype PKCS12 \
        -keystore "$target/stub-tls.p12" -storepass changeit -keypass changeit
fi
