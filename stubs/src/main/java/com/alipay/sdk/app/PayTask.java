// Billing stand-in for Alipay's PayTask: the real payV2 talks to Alipay's servers, which are never
// contacted here. It always answers unpaid: a result map whose resultStatus is not "9000".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "not paid: billing stand-in for order " + orderInfo);
        return result;
    }
}
