/*
 * Pairs a base URL and a cookie map with its own MxApiClient aimed at that base, and exposes one
 * lazily created static instance. login returns the stored cookie map.
 */
package org.selmevia.general.thematrix.libs;

import java.util.Map;

import org.selmevia.general.thematrix.basic.MxRunnable;
import org.selmevia.general.thematrix.net.MxApiClient;

public class WordpressManager {

    public static WordpressManager instance;

    private String apiBase;

    private Map<String, String> cookies;
    private MxApiClient apiClient;

    private String user;
    private String passWord;

    /**
     * Creating through this constructor leaves cookies and apiClient null.
     */
    private WordpressManager(String apiBase){
        this.apiBase = apiBase;
    }

    public WordpressManager(String apiBase, Map<String, String> cookies) {
        this.apiBase = apiBase;
        this.cookies = cookies;
        // Each instance gets its own client rather than the MxApiClient singleton, so this base
        // does not change the one other callers use.
        this.apiClient = new MxApiClient();
        apiClient.setApiBase(apiBase);
    }

    public Map<String, String> login(String user, String password){
        return this.cookies;
    }


    /**
     * The arguments matter only on the first call; later calls return the existing instance even
     * when they pass a different apiBase or cookie map.
     */
    public static WordpressManager getInstance(String apiBase, Map<String, String> cookies) {
        if(instance == null){
            instance = new WordpressManager(apiBase, cookies);
        }
        return instance;
    }

    private void get(String path, Map<String, String> options, MxRunnable onSuccess, MxRunnable onFailure) {
    }

    private void post(String path, Map<String, String> data, MxRunnable onSuccess, MxRunnable onFailure){

    }

}
