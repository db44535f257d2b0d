package com.dormerex.gpu.service;

public interface CommonService {

    /**
     * Resolves a country for an IP address given as a String.
     */
    String getCountry(String ip);

}
