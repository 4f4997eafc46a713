/*
 * Copies session values into a JSON object for the web layer, adding only the keys the caller
 * requests.
 */
package com.melledor.hippo.ui.h5.util

import app.config.UserSession
import org.json.JSONObject

class WebViewDataSyncUtil {

    companion object{

        /**
         * Mutates and returns the given object; other names in the list are ignored.
         */
        fun getClientData(jsonObject: JSONObject, list:List<String>): JSONObject {
            list.apply {
                if(contains("token")){
                    jsonObject.put("token", UserSession.CoinManager.getToken())
                }
                if(contains("userId")){
                    jsonObject.put("userId", UserSession.CoinManager.getUserId())
                }
            }
            return jsonObject
        }

    }
}
