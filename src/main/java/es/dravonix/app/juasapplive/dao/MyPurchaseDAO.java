/*
 * Records a completed purchase with the server by posting product, device, payment method,
 * receipt, price and currency together with DataStore.UNIVERSE to a fixed purchase path.
 */
package es.dravonix.app.juasapplive.dao;

import android.util.Log;

import es.zalridex.modumapi.models.dao.PurchaseDAO;
import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;

import org.json.JSONObject;

public class MyPurchaseDAO extends PurchaseDAO {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    public static boolean addPurchase(String did, String method, JSONObject purchaseReceipt,
    		String prod_id, String price_micro, String currency) {
    	// True only when the reply has a res of ok, ignoring case; a reply without it is logged
    	// under the PURCHASE tag, and no reply or an exception returns false. lastErrorCode is
    	// never set in this class, so error() reflects Request's code after this call.
    	boolean ret = false;
        try {
            JSONObject json_params = new JSONObject();
            json_params.put("uv", DataStore.UNIVERSE);
            json_params.put("prod_id", prod_id);
            json_params.put("did", did);
            json_params.put("method", method);
            json_params.put("receipt", purchaseReceipt);
            // price_micro is sent as the caller's string, not converted to a number.
            json_params.put("price_micro", price_micro);
            json_params.put("currency", currency);
            Object resp = Request.postRequest("/lua/juasapplive/purchase/adr/add", json_params);
            if (resp != null) {
                JSONObject add_purchase_resp = (JSONObject) resp;
                if ((add_purchase_resp != null) && add_purchase_resp.has("res") && 
                    (add_purchase_resp.optString("res").equalsIgnoreCase("ok"))) {
                    ret = true;
                } else {
                    ret = false;
                    Log.d("PURCHASE", "PurchaseDAO.addPurchase(): " + resp.toString());
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }    
}
