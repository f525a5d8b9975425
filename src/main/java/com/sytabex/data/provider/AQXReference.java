package com.sytabex.data.provider;

/**
 * Attribution of a data source: its name, web address and licence text.
 */
public class AQXReference {
    private String name;
    private String url;
    private String license;

    public AQXReference(String name, String url, String license) {
        this.name = name;
        this.url = url;
        this.license = license;
    }
}
