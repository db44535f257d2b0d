/*
 * Social login profile as parsed by Gson. email_verified is mapped to emailVerified, and the other
 * fields keep their JSON names.
 */
package com.dormerex.gpu.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SocialDto {
    private String email;
    private String name;
    private String aud;
    @SerializedName("email_verified")
    private boolean emailVerified;
}
