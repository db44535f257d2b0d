package com.dormerex.gpu.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SocialDto {
    private String email;
    private String name;
}
