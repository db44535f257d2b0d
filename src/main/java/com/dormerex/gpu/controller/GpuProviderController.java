/*
 * Serves region and GPU listings under /api/gpuProvider by passing optional filters to
 * GpuProviderService, which builds the response.
 */
package com.dormerex.gpu.controller;

import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.service.GpuProviderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/gpuProvider")
public class GpuProviderController {

    @Autowired
    GpuProviderService gpuProviderService;

    @GetMapping("/regions")
    public ResponseEntity<Response> getRegionList(@RequestParam(required = false) String provider) throws Exception {
        return gpuProviderService.getRegionList(provider);
    }

    @GetMapping("/gpus")
    public ResponseEntity<Response> getGPUList(@RequestParam(required = false) String provider, @RequestParam(required = false) String region) throws Exception {
        return gpuProviderService.getGPUList(provider, region);
    }
}
