/*
 * Manages a folder tree on external storage under Android/data/<package>/files, with one
 * normalized subfolder selected at a time. The constructor or getInstance creates the directories.
 * Every path helper and every listing, writing, copying and cleaning method joins the static
 * basePath with the instance's current subDir. basePath is static, so all instances share it, and
 * setBasePath or a new constructor call redirects all of them. The static stream helpers copy
 * bytes in 1024-byte chunks or decode a stream as UTF-8 text.
 */
package org.selmevia.mobile.thematrix;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class ExternalStorageManager {
    public String subDir = "";
    private Context mContext;
    private static ExternalStorageManager instance = null;
    /**
     * Shared by all instances; each constructor call overwrites it with the package files folder,
     * and setBasePath may replace it afterwards.
     */
    private static String basePath;

    public static String getBasePath() {
        return basePath;
    }

    public ExternalStorageManager(Context context, String subDir) {
        mContext = context;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/Android/data/" + context.getPackageName();
        File dir = new File(path);
        if(!dir.exists()){
            // mkdir creates only this last level, so the parent Android/data directory must
            // already exist; the mkdirs calls below create the files folder and the subfolder.
            dir.mkdir();
        }
        basePath = path + "/files";
        // The parameter is normalized before being stored, e.g. "/logs/" becomes "logs".
        subDir = getSub(subDir);
        this.subDir = subDir;
        File baseFile = new File(basePath);
        if(!baseFile.exists()){
            baseFile.mkdirs();
        }
        File finalFile = new File(basePath + "/" + subDir);
        if(!finalFile.exists()){
            finalFile.mkdirs();
        }
    }
    public static void setBasePath(String path){
        basePath = path;
    }
    /**
     * Only the first call constructs the singleton. Later calls ignore the context and switch the
     * shared instance to the new subfolder, and every earlier holder of the instance sees that
     * change too.
     */
    public static ExternalStorageManager getInstance(Context context, String subDir) {
        if (instance == null) {
            instance = new ExternalStorageManager(context,subDir);
        }
        instance.subDir = instance.getSub(subDir);
        File finalFile = new File(basePath + "/" + instance.subDir);
        if(!finalFile.exists()){
            finalFile.mkdirs();
        }
        return instance;
    }

    public String getPath(){
        return basePath + "/" + subDir;
    }

    public  File[] getFiles(){
        File dir =  new File(basePath + "/" + subDir);
        File[] files =  dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, so callers get an empty
        // array instead.
        if(files == null){ return new File[0];}else{return files;}
    }

    public  void delete(){
        File dir =  new File(basePath + "/" + subDir + "/");
        if(dir.exists()) {
            // java.io.File.delete removes a directory only when it is empty; clear it with
            // cleanDir first, otherwise this call has no effect.
            dir.delete();
        }
    }



    /**
     * Strips at most one leading and one trailing slash: "/a/b/" gives "a/b", and "//a" gives
     * "/a". Null and empty values come back unchanged, and an empty one leaves getPath ending in a
     * slash.
     */
    private String getSub(String subdir){
        if(subdir!=null && subdir.length()>0){
            if(subdir.startsWith("/")){
                subdir = subdir.substring(1 , subdir.length());
            }
        }
        if(subdir!=null && subdir.length()>0){
            if(subdir.endsWith("/")){
                subdir = subdir.substring(0,subdir.length()-1);
            }
        }
        return  subdir;
    }
    public  String getAbsPath(String fileName){
       return  basePath + "/" + subDir + "/" + fileName;
    }
    public  void echoFile(String toEcho, String fileName){
        // An existing file is deleted first so the text fully replaces it; an IOException is
        // caught and ignored, so the caller is not told when writing fails.
        String path = basePath + "/" + subDir + "/" + fileName;
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        BufferedWriter bwr = null;
        try {
            bwr = new BufferedWriter(new FileWriter(file));
            bwr.write(toEcho);
        } catch (IOException e) {

        }
        finally {
            if(bwr!=null){
                try {
                    bwr.close();
                }
                catch (Exception e){}
            }
        }
    }



    public  void copyFile(String src) throws IOException {
        File srcFile= new File(src);
        // The copy keeps the source file name inside the current subfolder and is marked for
        // deletion when the VM exits.
        File destFile= new File(basePath + "/" + subDir + "/" + srcFile.getName());
        copyFile(srcFile,destFile , true);
    }

    //file system cleaning methods START
    public void cleanDir(){
        cleanAbs(basePath + "/" + subDir);
    }
    /**
     * Recursively deletes every file below absPath but keeps all directories, including absPath
     * itself.
     */
    public void cleanAbs(String absPath){
        File dir= new File(absPath);
        if(dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    cleanAbs(file.getPath());
                } else {
                    try {
                        file.delete();
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }
    public  void deleteFile(String fileName){
        String path = basePath + "/" + subDir + "/" + fileName;
        deleteFileAbs(path);
    }
    /**
     * File.delete reports failure by returning false, which is discarded here, so a missing file
     * is ignored.
     */
    public  void deleteFileAbs(String path){
        File file = new File(path);
        try {
            file.delete();
        }
        catch(Exception ex){}
    }
    // file system cleaning methods END

    public  void copyFile(File src, File dest) throws IOException {
        copyFile(src,dest,false);
    }
    public  void copyFile(File src, File dest, boolean deleteOnExit) throws IOException {
            copyFileUsingStream(src, dest, deleteOnExit);
    }



    public static void copyFileUsingStream(File source, File dest, boolean deleteOnExit) throws IOException {
        // deleteOnExit is registered before copying, so the destination is scheduled for removal
        // even if the copy fails.
        if(deleteOnExit){dest.deleteOnExit();}
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the > 0 test
            // ends the loop only at the end.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // Closes the source and the destination, whichever of them was opened.
            if(is!=null){ is.close();}
            if(os!=null){ os.close();}
        }
    }
    /**
     * Takes ownership of in: the finally block closes it along with the output, so callers must
     * not reuse it.
     */
    public static void createStreamtoFile(InputStream in, File dest, boolean deleteOnExit) throws IOException {
        if(deleteOnExit){dest.deleteOnExit();}
        OutputStream os = null;
        try  {
            os= new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                os.write(buf,0,len);
            }
        }
        finally{
            if(in!=null){ in.close();}
            if(os!=null){os.close();}
        }
    }



    /**
     * Reads one character at a time as UTF-8 until end of stream; the stream is left open, and an
     * IOException is rethrown unchecked.
     */
    public static String readStream(InputStream in){

        final StringBuilder buf = new StringBuilder(512);
        try {
            final Reader reader = new InputStreamReader(in, "UTF-8");
            while (true) {
                final int ch = reader.read();
                if (ch == -1) {
                    break;
                }
                buf.append((char) ch);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return buf.toString();
    }

}
