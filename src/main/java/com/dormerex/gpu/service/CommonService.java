package com.dormerex.gpu.service;

public interface CommonService {

    /**
     * Resolves the country code for a country or region name.
     */
    String getCountry(String countryName);

}
