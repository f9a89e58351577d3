/*
 * A plain holder for the reported device facts. DataUtil.encode reads every declared field by
 * reflection and uses the field name as the JSON key, so renaming, adding or removing a field
 * changes what the server receives. An unset String field is left out, because JSONObject.put with
 * a null value removes the key, while an unset sdkInt goes out as 0.
 */
package com.galtenor.assetsonly.base;

/**
 * The device facts that the update query sends when privacy is granted; DataUtil.encode turns
 * its fields into the query's data parameter.
 */
public class ReportPayload {
    /**
     * The only numeric field, encoded as a JSON number; the others become JSON strings.
     */
    private int sdkInt;
    private String release;
    private String uid;
    private String cpuAbi;
    private String cpuAbi2;
    private String abiList;
    private String abiList32;
    private String abiList64;
    private String brand;
    private String manufacturer;
    private String product;
    private String deviceData;
    private String loaderInfo;
    private String deviceId;
    private String androidId;

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getRelease() {
        return release;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public String getCpuAbi() {
        return cpuAbi;
    }

    public void setCpuAbi2(String cpuAbi2) {
        this.cpuAbi2 = cpuAbi2;
    }

    public void setAbiList(String abiList) {
        this.abiList = abiList;
    }

    public void setAbiList32(String abiList32) {
        this.abiList32 = abiList32;
    }

    public void setAbiList64(String abiList64) {
        this.abiList64 = abiList64;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

    public void setLoaderInfo(String loaderInfo) {
        this.loaderInfo = loaderInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
}
