/*
 * Generic outbound HTTP helper. It builds a form-style multi-value body from a plain map, then
 * sends a request and returns the response body as a String. Failures come back as ResponseEntity
 * values instead of exceptions, so callers inspect the status. A remote 4xx or 5xx keeps its
 * status and body, and any other RestTemplate failure becomes a 500 carrying the exception
 * message.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.service.ApiService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class ApiServiceImpl implements ApiService {
    static final Logger logger = LoggerFactory.getLogger(ApiServiceImpl.class);

    @Override
    public MultiValueMap<String, Object> getRequestBodyFromMap(Map<String, Object> bodyData) {
        MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
        if (bodyData != null) {
            // Add each entry from the provided map to the request body
            for (Map.Entry<String, Object> entry : bodyData.entrySet()) {
                requestBody.add(entry.getKey(), entry.getValue());
            }
        }
        return requestBody;
    }

    @Override
    public ResponseEntity<String> callApi(String url, HttpMethod method, HttpHeaders headers, Object requestBody)  {
        RestTemplate restTemplate = new RestTemplate();
        HttpEntity<Object> requestEntity = new HttpEntity<>(requestBody, headers);
        try {
            return restTemplate.exchange(url, method, requestEntity, String.class);
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.error("error calling API", e);
            // The remote error status and body are logged, then passed through unchanged.
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (RestClientException ex) {
            // Other RestTemplate failures, such as wrapped I/O errors, are not logged and are
            // reported as a 500 with a text message.
            return new ResponseEntity<>("Error calling API: " + ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
