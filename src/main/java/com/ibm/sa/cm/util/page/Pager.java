/*
 * Puts "Status"="Success" into the result table and returns true without reading the request; an
 * exception there instead records "Failed" plus its message.
 */
package com.ibm.sa.cm.util.page;

import java.util.Hashtable;

public class Pager {

    public Pager() {
    }

    public static boolean page(Hashtable request, Hashtable result) {
        try {
            result.put("Status","Success");
            return true;
        } catch (Exception e) {
            result.put("Status","Failed");
            if (e!=null)
                result.put("StatusDetails",e.getMessage());
            return false;
        }
    }
}
