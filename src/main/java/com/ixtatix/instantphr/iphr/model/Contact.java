/*
 * Plain mutable holder for a contact's name, a URL and a service URL, with no checks; each getter
 * returns whatever its setter last stored, or null.
 */
package com.ixtatix.instantphr.iphr.model;

public class Contact {
private String name;
private String url;
private String serviceUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
