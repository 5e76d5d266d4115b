package cn.rensator.rtklib.api.old;

/**
 * Reply of getRtkAccountInfo: info is the account JSON, AES encrypted; type names its kind.
 */
public class GetRtkAccountInfoResponse {
    private String info;
    private String type;

    public String getInfo() {
        return info;
    }

    public String getType() {
        return type;
    }
}
