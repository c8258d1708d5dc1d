package com.valdara.dto;

import java.util.Base64;

/**
 * EFRIS credentials for a client: TIN, device number, taxpayer id and the
 * PFX certificate with its password.
 */
public class EfrisCredentialsResponse {

    private String tin;
    private String deviceNo;
    private String taxpayerId;
    private String pfxBase64;   // PFX binary encoded as Base64
    private String pfxPassword;

    /**
     * The only way to build one; the fields have no setters, so the response cannot change once it
     * is built.
     */
    public static EfrisCredentialsResponse of(String tin, String deviceNo,
                                               String taxpayerId, byte[] pfxData,
                                               String pfxPassword) {
        EfrisCredentialsResponse r = new EfrisCredentialsResponse();
        r.tin         = tin;
        r.deviceNo    = deviceNo;
        r.taxpayerId  = taxpayerId;
        // Base64 lets the binary PFX travel inside a text body; a null pfxData throws
        // NullPointerException here.
        r.pfxBase64   = Base64.getEncoder().encodeToString(pfxData);
        r.pfxPassword = pfxPassword;
        return r;
    }

    public String getTin()         { return tin; }
    public String getDeviceNo()    { return deviceNo; }
    public String getTaxpayerId()  { return taxpayerId; }
    public String getPfxBase64()   { return pfxBase64; }
    public String getPfxPassword() { return pfxPassword; }
}
