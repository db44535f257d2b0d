/*
 * Describes one mail: sender, a single recipient or an array of them, subject, a template path
 * with its data, and an optional attached file.
 */
package com.dormerex.gpu.dto;

import java.io.File;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailSenderDto {
    private String from;
    private String to;
    private String[] tos;
    private String subject;
    private String templatePath;
    private Map<String, Object> templateData;
    private File file;
}
