package cn.rensator.rtklib.api.old;

/**
 * Reply of getRsaPublicKey: info is a JSON text with keyId and rsaPublicKey.
 */
public class GetRsaPublicKeyResponse {
    private String info;

    public String getInfo() {
        return info;
    }
}
