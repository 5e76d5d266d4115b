/*
 * Holds one cycle's key material: the server's key id and RSA public key, plus the client's AES
 * key both in plain form and RSA-encrypted for the server. Values never change after construction.
 */
package cn.rensator.rtklib.api.old;

public class PublicKey {
    private String keyId;
    private String rsaPublicKey;
    private String aesKey;
    private String encryptAesKey;

    public PublicKey(String keyId, String rsaPublicKey, String aesKey, String encryptAesKey) {
        this.keyId = keyId;
        this.rsaPublicKey = rsaPublicKey;
        this.aesKey = aesKey;
        this.encryptAesKey = encryptAesKey;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getEncryptAesKey() {
        return encryptAesKey;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }
}
