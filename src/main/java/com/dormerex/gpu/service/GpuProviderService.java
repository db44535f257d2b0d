/*
 * Lists regions for a provider, and GPUs for a provider and region.
 */
package com.dormerex.gpu.service;

import com.dormerex.gpu.dto.Response;

import org.springframework.http.ResponseEntity;

public interface GpuProviderService {

    ResponseEntity<Response> getRegionList(String provider);

    ResponseEntity<Response> getGPUList(String provider, String region);
}
