package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.service.CommonService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements CommonService {
    @Autowired
    Map<String, String> countryCodeMap;

    @Override
    public String getCountry(String countryName) {
        if (countryName == null) {
            return "UNKNOWN";
        }
        // First, try to find a direct match
        String formattedCountryName = countryName.replaceAll("-\\d+$", "").replace("_", " ").toUpperCase();
        if (countryCodeMap.containsKey(formattedCountryName)) {
            return countryCodeMap.get(formattedCountryName);
        }

        // If no direct match, check if the country name is already a code
        if (countryCodeMap.containsValue(formattedCountryName)) {
            return formattedCountryName;
        }

        // If still no match, try to find a partial match
        return countryCodeMap.entrySet().stream().filter(country -> formattedCountryName.contains(country.getKey()) || country.getKey().contains(formattedCountryName)).map(Map.Entry::getValue).findFirst().orElse("UNKNOWN");  // If no match is found, return "UNKNOWN"
    }

}
