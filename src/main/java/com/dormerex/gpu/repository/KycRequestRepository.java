/*
 * Reads KYC requests, either one per user id or as a paged list of KycRequestDto rows.
 */
package com.dormerex.gpu.repository;

import com.dormerex.gpu.dto.KycRequestDto;
import com.dormerex.gpu.entity.KycRequest;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface KycRequestRepository extends JpaRepository<KycRequest, Long> {

    @Query("select k from KycRequest k where k.user.id = :id")
    KycRequest findByUserId(Long id);


    /**
     * Each row's link is baseLinkUrl followed by the file location id; for example, base "/files/"
     * and id "ab12" give "/files/ab12". The separate count query gives paging its total.
     */
    @Query(value = "select new com.dormerex.gpu.dto.KycRequestDto(k.id, k.document, CONCAT(:baseLinkUrl, k.fileLocation.id), " +
            "k.createdDatetime, k.user.id, k.user.name, k.user.email) from KycRequest k",
            countQuery = "select count(k) from KycRequest k")
    Page<KycRequestDto> getKycRequestList(String baseLinkUrl, Pageable pageable);
}
