/*
 * A flattened KYC request that joins the document, its file and the request date with the
 * requesting user's id, name and email.
 */
package com.dormerex.gpu.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class KycRequestDto {
    private Long id;
    private String document;
    private String file;
    private Date requestDate;
    private Long userId;
    private String userName;
    private String email;
}
