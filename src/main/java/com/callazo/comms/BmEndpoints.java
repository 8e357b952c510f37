/*
 * Retrofit interface for the vendor server, each call returning an RxJava Single: update info for
 * an app key and major version, a raw file download, and a form post of device details that
 * returns test data.
 */
package com.callazo.comms;

import com.callazo.data.UpdateInfo;

import io.reactivex.Single;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BmEndpoints
{
    String BASE_URL = "https://www.vendor.example/";

    @GET("/report/update.php")
    Single<List<UpdateInfo>> getUpdateInfo(@Query("appkey")      String appKey,
                                           @Query("version")     int major);

    @GET
    Single<ResponseBody> downloadFile(@Url String url);

    @FormUrlEncoded
    @POST("/report/serialnumber.php")
    Single<TestData>   getTestData(@Field("macaddress") String macAddress,
                                   @Field("modelnumber") String modelNumber,
                                   @Field("configuration") String configuration,
                                   @Field("version") String version,
                                   @Field("bootloader") String bootloader,
                                   @Field("stamp") String stamp,
                                   @Field("key") String androidId);

}
