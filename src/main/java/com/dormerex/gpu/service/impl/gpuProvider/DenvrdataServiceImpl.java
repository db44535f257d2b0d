/*
 * Lists the provider's clusters as regions and its virtual server configurations as GPU offers,
 * authenticating with a username and password as needed before each listing. The access and
 * refresh tokens live in two instance fields shared by all calls on this bean. ensureAuthenticated
 * must run first so that callApi has a current access token for its Bearer header. It reuses a
 * still-valid access token, otherwise refreshes it with a valid refresh token, otherwise logs in
 * again. Responses are unwrapped from a result field, and a non-200 status, a missing body or a
 * missing field yields an empty list.
 */
package com.dormerex.gpu.service.impl.gpuProvider;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.PriceDto;
import com.dormerex.gpu.dto.gpuProvider.RegionDto;
import com.dormerex.gpu.dto.gpuProvider.SpecificationDto;
import com.dormerex.gpu.enums.Providers;
import com.dormerex.gpu.service.ApiService;
import com.dormerex.gpu.service.CommonService;
import com.dormerex.gpu.service.gpuProvider.DenvrdataService;
import com.dormerex.gpu.util.JwtUtil;
import com.dormerex.gpu.util.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
public class DenvrdataServiceImpl implements DenvrdataService {
    @Autowired
    ApiService apiService;

    @Autowired
    CommonService commonService;

    /**
     * Set only by authenticate and kept until the next login; refreshAuthenticate reads it but
     * does not replace it.
     */
    private String refreshToken;

    /**
     * Replaced by both authenticate and refreshAuthenticate; null until the first successful
     * login.
     */
    private String accessToken;

    @Override
    public List<RegionDto> getRegionList() {
        // Must come before callApi, which puts accessToken into the header as it stands.
        ensureAuthenticated();

        List<RegionDto> regionList = new ArrayList<>();

        String url = ApplicationPropertyConfig.DENVRDATA_API_URL + "/api/v1/clusters/GetAll";

        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);

        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            if (responseBody != null && responseBody.has("result")) {
                JsonArray result = responseBody.getAsJsonArray("result");
                // result is an array of plain cluster name strings; the same string fills three of
                // the RegionDto constructor's arguments, next to the provider name and the country
                // derived through CommonService.
                regionList = result
                        .asList()
                        .stream()
                        .map(JsonElement::getAsString)
                        .map(region -> new RegionDto(
                                commonService.getCountry(region),
                                region,
                                region,
                                Providers.DENVRDATA.name,
                                region
                        ))
                        .collect(Collectors.toList());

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
        ensureAuthenticated();

        List<GpuDto> gpuList = new ArrayList<>();

        // The endpoint takes no region parameter, so every configuration is fetched and the region
        // filtering happens locally below.
        String url = ApplicationPropertyConfig.DENVRDATA_API_URL + "/api/v1/servers/virtual/GetConfigurations";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);

        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            if (responseBody != null && responseBody.has("result")) {
                JsonObject result = responseBody.getAsJsonObject("result");
                if (result != null && result.has("items")) {
                    JsonArray items = result.getAsJsonArray("items");
                    gpuList = items
                            .asList()
                            .stream()
                            .map(JsonElement::getAsJsonObject)
                            .filter(gpu -> {
                                // A null region means no filtering, so every configuration is
                                // kept.
                                if (region == null) {
                                    return true;
                                }
                                JsonArray clusters = gpu.getAsJsonArray("clusters");
                                // A configuration with no clusters cannot match any region and is
                                // dropped.
                                if (clusters == null || clusters.isEmpty()) {
                                    return false;
                                }
                                // Each cluster name is mapped to a country and compared with
                                // region, so region must be given in the form getCountry returns;
                                // one matching cluster is enough to keep the configuration.
                                return clusters.asList()
                                        .stream()
                                        .map(r -> commonService.getCountry(r.getAsString()))
                                        .anyMatch(region::equals);
                            })
                            .map(gpu -> {
                                GpuDto gpuDto = new GpuDto();
                                gpuDto.setOriginal(gpu.toString());
                                gpuDto.setId(gpu.get("id").getAsString());
                                gpuDto.setName(gpu.get("name").getAsString());

                                // Specification and price are both built from the same
                                // configuration object, and each tolerates missing fields.
                                SpecificationDto specificationDto = getSpecification(gpu);
                                gpuDto.setSpecification(specificationDto);
                                gpuDto.setPrice(getPrice(gpu));

                                gpuDto.setProvider(Providers.DENVRDATA.name);
                                return gpuDto;
                            }).collect(Collectors.toList());

                    return gpuList;
                } else {
                    return gpuList;
                }
            } else {
                return gpuList;
            }
        } else {
            return gpuList;
        }
    }

    /**
     * Formats the configuration's hardware fields into display strings: text_name A100 with gpus 8
     * gives "A100 x 8", vcpus 32 gives "32 vCPUs", memory 256 gives "256 GB" for RAM and storage
     * 1000 gives "1000 GB" for disk. Fields are read in that order, and an absent key leaves its
     * field unset.
     */
    private SpecificationDto getSpecification(JsonObject gpuJson) {
        SpecificationDto specificationDto = new SpecificationDto();

        try {
            if (gpuJson.has("text_name") && gpuJson.has("gpus")) {
                String gpuName = gpuJson.get("text_name").getAsString();
                int gpus = gpuJson.get("gpus").getAsInt();
                String gpuStr = String.format("%s x %d", gpuName, gpus);
                specificationDto.setGpu(gpuStr);
            }

            if (gpuJson.has("vcpus")) {
                int vcpus = gpuJson.get("vcpus").getAsInt();
                String cpuStr = String.format("%d vCPUs", vcpus);
                specificationDto.setCpu(cpuStr);
            }

            if (gpuJson.has("memory")) {
                int memory = gpuJson.get("memory").getAsInt();
                String ramStr = String.format("%d GB", memory);
                specificationDto.setRam(ramStr);
            }

            if (gpuJson.has("storage")) {
                int storage = gpuJson.get("storage").getAsInt();
                String diskStr = String.format("%d GB", storage);
                specificationDto.setDisk(diskStr);
            }

            if (gpuJson.has("compute_network")) {
                String computeNetwork = gpuJson.get("compute_network").getAsString();
            }

        } catch (Exception e) {
            // keep whatever was parsed before the malformed field
        }

        return specificationDto;
    }

    /**
     * Always returns a PriceDto in USD; the hourly figure is copied from price as text, so a JSON
     * number 2.5 becomes "2.5".
     */
    private PriceDto getPrice(JsonObject gpuJson) {
        PriceDto priceDto = new PriceDto();
        priceDto.setCurrency("USD");

        try {
            if (gpuJson.has("price")) {
                priceDto.setHour(gpuJson.get("price").getAsString());
            }
        } catch (Exception e) {
            // leave the hourly price unset
        }

        return priceDto;
    }

    /**
     * Decides on each call which credential step is needed: with an expired access token and a
     * refresh token that is still valid, only refreshAuthenticate runs; if both are expired or
     * null, a full authenticate runs.
     */
    private void ensureAuthenticated() {
        boolean isAccessTokenValid = isTokenValid(accessToken);
        if (isAccessTokenValid) {
            return;
        }

        boolean isRefreshTokenValid = isTokenValid(refreshToken);
        if (isRefreshTokenValid) {
            refreshAuthenticate();
        } else {
            authenticate();
        }
    }

    /**
     * A null token counts as invalid. Otherwise JwtUtil.getTokenData must yield a JSON object with
     * an exp claim, which Utils.convertTimestamp turns into a Date. The token is valid only while
     * that moment lies strictly after the current time.
     */
    private boolean isTokenValid(String token) {
        if (token == null) {
            return false;
        }

        String tokenData = JwtUtil.getTokenData(token);
        JsonObject tokenObject = JsonParser.parseString(tokenData).getAsJsonObject();
        Date expiration =  Utils.convertTimestamp(tokenObject.get("exp").getAsString());

        return expiration.after(new Date());
    }

    /**
     * Logs in with the configured credentials and rememberClient set to true, sending the plain
     * map as the body. On a 2xx response with a non-empty result object, both tokens are replaced;
     * otherwise both keep their previous values.
     */
    private void authenticate() {

        final String url = ApplicationPropertyConfig.DENVRDATA_API_URL + "/api/TokenAuth/Authenticate";
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        Map<String, Object> requestBody = new HashMap<>();

        requestBody.put("userNameOrEmailAddress", ApplicationPropertyConfig.DENVRDATA_USERNAME);
        requestBody.put("password", ApplicationPropertyConfig.DENVRDATA_PASSWORD);
        requestBody.put("rememberClient", true);

        // This request uses its own JSON headers and no Authorization header, because it is the
        // step that obtains the token.
        ResponseEntity<String> response = apiService.callApi(url, HttpMethod.POST, headers, requestBody);

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            JsonObject result = responseBody.getAsJsonObject("result");

            if (result != null && !result.isEmpty()) {
                accessToken = result.get("accessToken").getAsString();
                refreshToken = result.get("refreshToken").getAsString();
            }
        }
    }

    /**
     * Exchanges the stored refresh token, passed in the query string with an empty body, for a new
     * access token. Only accessToken is updated, so the refresh token keeps the expiry it was
     * issued with.
     */
    private void refreshAuthenticate() {

        final String url = ApplicationPropertyConfig.DENVRDATA_API_URL + "/api/TokenAuth/RefreshToken?refreshToken=" + refreshToken;
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        Map<String, Object> requestBody = new HashMap<>();

        ResponseEntity<String> response = apiService.callApi(url, HttpMethod.POST, headers, requestBody);

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            JsonObject result = responseBody.getAsJsonObject("result");

            if (result != null && !result.isEmpty()) {
                accessToken = result.get("accessToken").getAsString();
            }
        }
    }

    /**
     * Uses the same Accept header as the login calls, plus the Bearer access token; the optional
     * body map is converted through ApiService before sending.
     */
    private ResponseEntity<String> callApi(String url, HttpMethod method, Map<String, Object> bodyData) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.set("Authorization", "Bearer " + accessToken);

        MultiValueMap<String, Object> requestBody = apiService.getRequestBodyFromMap(bodyData);
        return apiService.callApi(url, method, headers, requestBody);
    }
}
