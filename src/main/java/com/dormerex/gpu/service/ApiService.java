/*
 * Outbound HTTP helper: it turns a plain map into a multi-value request body and sends a request,
 * returning the response body as a string.
 */
package com.dormerex.gpu.service;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

public interface ApiService {

    MultiValueMap<String, Object> getRequestBodyFromMap(Map<String, Object> bodyMap);

    ResponseEntity<String> callApi(String url, HttpMethod method, HttpHeaders httpHeaders, Object requestBody);

}
