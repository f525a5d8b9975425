/*
 * Holds one monitoring site's identity, place and latest reading as plain mutable fields, each
 * read and written through a getter and setter pair with no checks or conversion.
 */
package com.sytabex.data.provider;

/**
 * One air-quality monitoring site of a provider, with its latest reading (null until one is known).
 * providerName and name together identify the site in tblAQXSite.
 */
public class AQXSite {
    /**
     * Numeric key; nothing in this class ties it to providerName and name, so callers must keep
     * the two in step.
     */
    private long         id;
    private String       providerName;
    private String       name;
    private String       engName;
    private String       areaName;
    private String       county;
    private String       township;
    private String       address;
    /**
     * Latitude and longitude are single-precision floats, good to about seven significant digits,
     * so a value like 121.xxxxx keeps roughly five decimal places.
     */
    private float        latitude;
    private float        longitude;
    private String       type;
    private AQXCondition currentCondition;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEngName() {
        return engName;
    }

    public void setEngName(String engName) {
        this.engName = engName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getTownship() {
        return township;
    }

    public void setTownship(String township) {
        this.township = township;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AQXCondition getCurrentCondition() {
        return currentCondition;
    }

    /**
     * Stores the given object itself, not a copy, so later changes to that condition show through
     * getCurrentCondition.
     */
    public void setCurrentCondition(AQXCondition currentCondition) {
        this.currentCondition = currentCondition;
    }
}
