/*
 * A plain holder of six certificate strings, each starting as empty. Setters fill it and three
 * getters read it. toJson and fromJson turn it into the JSON that CertificateHelper keeps in
 * preferences and back again. Both use the same six keys, so a round trip returns every field.
 */
package com.lanmetro.cerificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A NAS certificate the user chose to keep trusting: the server it belongs to and the
 * certificate's subject, issuer, validity and public key.
 */
public class SslCertification {
    private String mServerUid = "";
    private String mIssuerDN = "";
    private String mNotAfter = "";
    private String mNotBefore = "";
    private String mPublicKey = "";
    private String mSubjectDN = "";

    public void setServerUid(String serverUid) {
        mServerUid = serverUid;
    }

    public void setIssuerDN(String issuerDN) {
        mIssuerDN = issuerDN;
    }

    public void setNotAfter(String notAfter) {
        mNotAfter = notAfter;
    }

    public void setNotBefore(String notBefore) {
        mNotBefore = notBefore;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

    public void setSubjectDN(String subjectDN) {
        mSubjectDN = subjectDN;
    }

    public String getIssuerDN() {
        return mIssuerDN;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getSubjectDN() {
        return mSubjectDN;
    }

    /**
     * Package-private, so only code in this package, such as CertificateHelper, writes
     * certificates out.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("serverUid", mServerUid).put("issuerDN", mIssuerDN).put("notAfter", mNotAfter)
                .put("notBefore", mNotBefore).put("publicKey", mPublicKey).put("subjectDN", mSubjectDN);
    }

    static SslCertification fromJson(JSONObject json) {
        SslCertification certification = new SslCertification();
        // optString gives an empty string for a missing key, so an entry written with fewer fields
        // still loads, with those fields blank.
        certification.mServerUid = json.optString("serverUid");
        certification.mIssuerDN = json.optString("issuerDN");
        certification.mNotAfter = json.optString("notAfter");
        certification.mNotBefore = json.optString("notBefore");
        certification.mPublicKey = json.optString("publicKey");
        certification.mSubjectDN = json.optString("subjectDN");
        return certification;
    }
}
