/*
 * Retrofit endpoints for the two-step exchange. getRsaPublicKey must come first, because its key
 * id and the RSA-encrypted AES key become the second call's headers.
 */
package cn.rensator.rtklib.api.old;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface RtkOldService {
    @GET("/legacy/device/getRsaPublicKey")
    Observable<GetRsaPublicKeyResponse> getRsaPublicKey();

    @GET("/legacy/device/insertDeviceQxInfo_encrypt")
    Observable<GetRtkAccountInfoResponse> getRtkAccountInfo(
            @Header("keyId") String keyId,
            @Header("encryptAesKey") String encryptAesKey,
            @Query("encryptData") String encryptData
    );

}
