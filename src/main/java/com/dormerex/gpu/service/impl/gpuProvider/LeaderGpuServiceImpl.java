/*
 * Lists a provider's GPU server products for a signed-in account and maps each entry into a GpuDto
 * with one price period. The service keeps authToken and userId between calls. getGPUs first makes
 * sure both are set, then builds the product URL from userId, and callApi attaches the token as a
 * header. On a 401 it signs in again and retries once, and a non-200 status or null body yields an
 * empty list.
 */
package com.dormerex.gpu.service.impl.gpuProvider;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.PriceDto;
import com.dormerex.gpu.enums.Providers;
import com.dormerex.gpu.service.ApiService;
import com.dormerex.gpu.service.CommonService;
import com.dormerex.gpu.service.gpuProvider.LeaderGpuService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class LeaderGpuServiceImpl implements LeaderGpuService {

    @Autowired
    ApiService apiService;
    
    @Autowired
    CommonService commonService;

    /**
     * Set only by a successful sign-in and then reused by every later request; the service
     * instance holds them between calls.
     */
    private String authToken;
    private String userId;
     
    @Override
    public List<GpuDto> getGPUs(String region) {
        List<GpuDto> gpuList = new ArrayList<>();
        
        // Any requested region returns an empty list, so this provider only appears in unfiltered
        // listings.
        if (region != null) return gpuList;

        ensureAuthenticated();

        String url = ApplicationPropertyConfig.LEADERGPU_API_URL + "/api/v1/users/"+userId+"/servers/products";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);
        // A token that expired or was revoked is refused: sign in again and ask once more.
        if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            authenticate();
            response = callApi(url, HttpMethod.GET, null);
        }
        if (!(response.getStatusCode() == HttpStatus.OK && response.getBody() != null)) return gpuList;
        // The product response is a top-level JSON array, not an object wrapping a data member.
        JsonArray responseBody = JsonParser.parseString(response.getBody()).getAsJsonArray();
        gpuList = responseBody.asList().stream().map(JsonElement::getAsJsonObject).map(gpu -> {
            GpuDto gpuDto = new GpuDto();
            gpuDto.setName(gpu.get("name").getAsString());
            gpuDto.setId(gpu.get("id").getAsString());
            // No specification is set for these products; only name, id, price, provider and raw
            // JSON are filled.
            gpuDto.setPrice(getPrice(gpu));
            gpuDto.setProvider(Providers.LEADERGPU.name);
            gpuDto.setOriginal(gpu.toString());
            return gpuDto;
        }).collect(Collectors.toList());
        
        return gpuList;
    }

    /**
     * Each product carries a single price for one period_type, so at most one period field is
     * filled and the general price field is left unset.
     */
    private PriceDto getPrice(JsonObject json) {
        PriceDto priceDto = new PriceDto();
        
        try {
            // Get currency
            if (json.has("currency")) {
                priceDto.setCurrency(json.get("currency").getAsString());
            }
            
            // Get period type and price
            if (json.has("period_type") && json.has("price")) {
                // The period is lower-cased before matching, so "HOUR" with price "1.5" sets hour
                // to "1.5"; an unlisted period sets no price.
                String period = json.get("period_type").getAsString().toLowerCase();
                String price = json.get("price").getAsString();
                
                switch (period) {
                    case "minute" -> priceDto.setMinute(price);
                    case "hour" -> priceDto.setHour(price);
                    case "day" -> priceDto.setDay(price);
                    case "week" -> priceDto.setWeek(price);
                    case "month" -> priceDto.setMonth(price);
                    case "year" -> priceDto.setYear(price);
                }
            }
        } catch (Exception e) { 
        }
        
        return priceDto;
    }

    /**
     * Signs in only while either value is missing. A cached token is then reused until the
     * provider refuses it.
     */
    private void ensureAuthenticated() {
        if (authToken == null || userId == null) {
            authenticate();
        }
    }

    /**
     * Posts the configured login and password as a form and stores the returned auth_token and id.
     * A non-2xx status or null body leaves both fields unchanged, so an earlier token, if any,
     * stays in use.
     */
    private void authenticate() {
        String url = ApplicationPropertyConfig.LEADERGPU_API_URL + "/api/v1/users/signin";
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        
        MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
        requestBody.add("login", ApplicationPropertyConfig.LEADERGPU_USERNAME);
        requestBody.add("password", ApplicationPropertyConfig.LEADERGPU_PASSWORD);
        
        ResponseEntity<String> response = apiService.callApi(url, HttpMethod.POST, headers, requestBody);
        
        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
            authToken = responseBody.get("auth_token").getAsString();
            userId = responseBody.get("id").getAsString();
        }
    }

    private ResponseEntity<String> callApi(String url, HttpMethod method, Map<String, Object> bodyData) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        
        // The token header is left out until a sign-in has succeeded, and the request is then sent
        // without it.
        if (authToken != null) headers.set("X-AUTH-TOKEN", authToken);
        
        // bodyData is null in every call here, since only GET requests go through this method.
        MultiValueMap<String, Object> requestBody = apiService.getRequestBodyFromMap(bodyData);
        return apiService.callApi(url, method, headers, requestBody);
    }
    
}
