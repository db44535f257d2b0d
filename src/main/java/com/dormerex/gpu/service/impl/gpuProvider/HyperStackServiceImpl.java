/*
 * Lists the provider's regions and GPU flavors through its REST API and authenticates each request
 * with an api_key header built in callApi. Regions come from the regions array, and each region
 * name serves as both id and display name. The GPU listing walks the data array of groups, each
 * with a GPU type and a region name. It drops groups with no GPU type or outside the requested
 * country, then flattens each group's flavors into one GpuDto apiece with a parsed specification.
 * A non-200 response, a missing body or a missing top-level key yields an empty list.
 */
package com.dormerex.gpu.service.impl.gpuProvider;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.RegionDto;
import com.dormerex.gpu.dto.gpuProvider.SpecificationDto;
import com.dormerex.gpu.enums.Providers;
import com.dormerex.gpu.service.ApiService;
import com.dormerex.gpu.service.CommonService;
import com.dormerex.gpu.service.gpuProvider.HyperStackService;
import com.dormerex.gpu.util.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class HyperStackServiceImpl implements HyperStackService{
    @Autowired
    ApiService apiService;

    @Autowired
    CommonService commonService;

    /**
     * Captured from ApplicationPropertyConfig when the bean is constructed and sent as it is in
     * the api_key header.
     */
    private final String API_KEY = ApplicationPropertyConfig.HYPERSTACK_API_KEY;

    @Override
    public List<RegionDto> getRegionList() {

        List<RegionDto> regionList = new ArrayList<>();

        String url = ApplicationPropertyConfig.HYPERSTACK_API_URL + "/v1/core/regions";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);

        // Only an exact 200 is treated as success.
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            if (responseBody != null && responseBody.has("regions")) {
                JsonArray regions = responseBody.getAsJsonArray("regions");
                regionList = regions
                        .asList()
                        .stream()
                        .map(JsonElement::getAsJsonObject)
                        .map(region -> {
                            RegionDto regionDto = new RegionDto();
                            regionDto.setProvider(Providers.HYPERSTACK.name);
                            regionDto.setOriginal(region.toString());

                            // The region name doubles as the id, and the country is derived from
                            // it through CommonService.
                            String name = region.get("name").getAsString();
                            regionDto.setName(name);
                            regionDto.setCountry(commonService.getCountry(name));
                            regionDto.setId(name);

                            return regionDto;
                        }).collect(Collectors.toList());

                return regionList;
            } else {
                return regionList;
            }
        } else {
            return regionList;
        }
    }

    @Override
    public List<GpuDto> getGPUs(String region) {

        List<GpuDto> gpuList = new ArrayList<>();

        // Flavors for all regions come back in one call, so the region filtering happens locally.
        String url = ApplicationPropertyConfig.HYPERSTACK_API_URL + "/v1/core/flavors";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);

        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            if (responseBody != null && responseBody.has("data")) {
                JsonArray data = responseBody.getAsJsonArray("data");

                gpuList = data
                        .asList()
                        .stream()
                        .map(JsonElement::getAsJsonObject)
                        .filter(gpu -> !Utils.isNullOrBlank(gpu.get("gpu").getAsString()))
                        .filter(gpu -> {
                            // A null region keeps every group. Otherwise the group's region_name
                            // is mapped to a country and compared with region, so the caller must
                            // pass a country in the form getCountry returns.
                            if (region == null) {
                                return true;
                            } else {
                                return commonService.getCountry(gpu.get("region_name").getAsString()).equals(region);
                            }
                        })
                        .flatMap(gpu -> {
                            // One group can hold several flavors, so two flavors give two GpuDtos
                            // while an empty array adds nothing; the flavors key must exist.
                            List<JsonElement> flavors = gpu.getAsJsonArray("flavors").asList();
                            if (flavors.isEmpty()) {
                                return Stream.empty();
                            } else {
                                return flavors
                                        .stream()
                                        .map(JsonElement::getAsJsonObject)
                                        .map(flavor -> {
                                            GpuDto gpuDto = new GpuDto();
                                            // Each DTO keeps only its own flavor's JSON, not that
                                            // of the enclosing group.
                                            gpuDto.setOriginal(flavor.toString());
                                            gpuDto.setId(flavor.get("id").getAsString());
                                            gpuDto.setName(flavor.get("name").getAsString());

                                            SpecificationDto specificationDto = getSpecification(flavor);
                                            gpuDto.setSpecification(specificationDto);

                                            gpuDto.setProvider(Providers.HYPERSTACK.name);
                                            return gpuDto;
                                        });
                            }
                        })
                        .collect(Collectors.toList());
            }

            return gpuList;

        } else {
            return gpuList;
        }
    }

    /**
     * Every field is optional: cpu 8 gives "8 vCPUs", ram 30 gives "30.0 GB" through the
     * one-decimal format, which follows the default locale, and disk 100 gives "100 GB".
     */
    private SpecificationDto getSpecification(JsonObject json) {
        SpecificationDto specificationDto = new SpecificationDto();

        try {
            if (json.has("cpu")) {
                int cpuCount = json.get("cpu").getAsInt();
                specificationDto.setCpu(cpuCount + " vCPUs");
            }

            if (json.has("ram")) {
                double ram = json.get("ram").getAsDouble();
                specificationDto.setRam(String.format("%.1f GB", ram));
            }

            if (json.has("disk")) {
                int disk = json.get("disk").getAsInt();
                specificationDto.setDisk(disk + " GB");
            }

            // The GPU text is set only when the type is non-empty and the count is positive: A100
            // with gpu_count 4 gives "A100 x 4", while a count of 0 leaves it unset.
            if (json.has("gpu") && !json.get("gpu").getAsString().isEmpty() && json.has("gpu_count")) {
                String gpuType = json.get("gpu").getAsString();
                int gpuCount = json.get("gpu_count").getAsInt();

                if (gpuCount > 0) {
                    specificationDto.setGpu(gpuType + " x " + gpuCount);
                }
            }
        } catch (Exception e) {
            // keep whatever was parsed before the malformed field
        }

        return specificationDto;
    }

    /**
     * This API takes the key in an api_key header rather than as a Bearer token; the optional body
     * map is converted through ApiService before sending.
     */
    private ResponseEntity<String> callApi(String url, HttpMethod method, Map<String, Object> bodyData) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.set("api_key", API_KEY);

        MultiValueMap<String, Object> requestBody = apiService.getRequestBodyFromMap(bodyData);
        return apiService.callApi(url, method, headers, requestBody);
    }
}
