/*
 * Exposes a Map<String,String> bean read with Jackson from the classpath resource
 * /data/countries.json, which must be a single flat JSON object. A missing or malformed resource
 * throws and stops context startup.
 */
package com.dormerex.gpu.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CountryCodeConfig {

    @Bean
    public Map<String, String> countryCodeMap() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        InputStream is = getClass().getResourceAsStream("/data/countries.json");
        return mapper.readValue(is, new TypeReference<Map<String, String>>() {
        });
    }
}
