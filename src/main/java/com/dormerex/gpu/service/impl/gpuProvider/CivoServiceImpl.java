/*
 * Lists the provider's regions and GPU instance sizes through its REST API and maps each JSON
 * entry into the shared RegionDto and GpuDto shapes. Both public methods go through callApi, which
 * adds the bearer key and hands the HTTP work to ApiService. Each then parses the body as a
 * top-level JSON array. A status other than 200, or a missing body, yields an empty list rather
 * than an exception.
 */
package com.dormerex.gpu.service.impl.gpuProvider;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.RegionDto;
import com.dormerex.gpu.enums.Providers;
import com.dormerex.gpu.service.ApiService;
import com.dormerex.gpu.service.CommonService;
import com.dormerex.gpu.service.gpuProvider.CivoService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class CivoServiceImpl implements CivoService {
    @Autowired
    ApiService apiService;

    @Autowired
    CommonService commonService;

    /**
     * Read once when the bean is constructed, so every request carries the value
     * ApplicationPropertyConfig held at that moment.
     */
    private final String API_KEY = ApplicationPropertyConfig.CIVO_API_KEY;

    @Override
    public List<RegionDto> getRegionList() {

        List<RegionDto> regionList = new ArrayList<>();

        String url = ApplicationPropertyConfig.CIVO_API_URL + "/v2/regions";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);

        // Only an exact 200 counts as success; other 2xx codes fall through to the empty list.
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            JsonArray responseBody = JsonParser.parseString(response.getBody()).getAsJsonArray();

            regionList = responseBody
                    .asList()
                    .stream()
                    .map(JsonElement::getAsJsonObject)
                    .map(region -> {
                        RegionDto regionDto = new RegionDto();
                        regionDto.setProvider(Providers.CIVO.name);
                        // The raw JSON of the entry is kept alongside the mapped fields.
                        regionDto.setOriginal(region.toString());

                        // Every region entry must carry country_name and code, because get returns
                        // null for a missing key and getAsString then fails the whole stream.
                        regionDto.setName(region.get("country_name").getAsString());
                        regionDto.setCountry(commonService.getCountry(regionDto.getName()));
                        // The provider's region code becomes the id, while the display name is the
                        // country name.
                        regionDto.setId(region.get("code").getAsString());

                        return regionDto;
                    }).collect(Collectors.toList());

            return regionList;
        } else {
            return regionList;
        }
    }

    @Override
    public List<GpuDto> getGPUs(String region) {

        List<GpuDto> gpuList = new ArrayList<>();

        String url = ApplicationPropertyConfig.CIVO_API_URL + "/v2/sizes";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);

        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            JsonArray responseBody = JsonParser.parseString(response.getBody()).getAsJsonArray();

            gpuList = responseBody
                    .asList()
                    .stream()
                    .map(JsonElement::getAsJsonObject)
                    .filter(gpu -> gpu.get("type").getAsString().equals("Instance") && gpu.get("gpu_count").getAsInt() > 0)
                    .map(gpu -> {
                        GpuDto gpuDto = new GpuDto();
                        gpuDto.setProvider(Providers.CIVO.name);
                        gpuDto.setOriginal(gpu.toString());
                        // name is used as the size identifier and nice_name as its readable label.
                        gpuDto.setId(gpu.get("name").getAsString());
                        gpuDto.setName(gpu.get("nice_name").getAsString());
                        return gpuDto;
                    }).collect(Collectors.toList());

            return gpuList;
        } else {
            return gpuList;
        }
    }

    /**
     * Builds headers that accept JSON and carry the Bearer key, then converts the optional body
     * map through ApiService before the call.
     */
    private ResponseEntity<String> callApi(String url, HttpMethod method, Map<String, Object> bodyData) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.set("Authorization", "Bearer " + API_KEY);

        MultiValueMap<String, Object> requestBody = apiService.getRequestBodyFromMap(bodyData);
        return apiService.callApi(url, method, headers, requestBody);
    }
}
