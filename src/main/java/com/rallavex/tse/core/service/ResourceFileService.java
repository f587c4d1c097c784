package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.service.query.PagerResourceQuery;

import java.util.Iterator;

import org.springframework.web.multipart.MultipartFile;

/**
 * @className ResourceFileService
 */
public interface ResourceFileService {
    /**
     * 列出资源
     *
     * @param page
     * @param query
     * @return
     */
    Page<ResourceFile> listResourceFile(Page<ResourceFile> page,
            PagerResourceQuery query);

    /**
     * 根据租户和资源文件名，检测是否重复
     *
     * @param tenantId
     * @param fileName
     * @return
     */
    ResourceFile getResourceFile(String tenantId, String fileName);

    /**
     * 根据id查询
     *
     * @param id
     * @return
     */
    ResourceFile getResourceFile(Long id);

    /**
     * 保存资源文件和资源文件对象
     *
     * @param resourceFile
     * @param file
     */
    void saveResourceFile(ResourceFile resourceFile, MultipartFile file);

    /**
     * 通过id获取文件内容
     *
     * @param id
     * @return
     */
    Iterator<byte[]> getResourceFileContent(Long id);

    /**
     * 删除资源
     *
     * @param id
     * @return
     */
    int delete(Long id);
}
