/*
 * Keeps uploaded resource files as a metadata row plus content rows of at most CHUNK_SIZE bytes,
 * numbered by seq from 0. saveResourceFile inserts the row first so its generated id can tag every
 * chunk, all in one transaction. getResourceFileContent lists chunk ids in seq order and loads
 * each chunk only when asked, and delete removes the chunks before the row. Listing and lookups
 * read only the metadata rows.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.common.dao.ResourceFileContentMapper;
import com.rallavex.tse.common.dao.ResourceFileMapper;
import com.rallavex.tse.common.dao.dataobject.ResourceFileContentDO;
import com.rallavex.tse.common.dao.dataobject.ResourceFileDO;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.service.ResourceFileService;
import com.rallavex.tse.core.service.convert.PageConverter;
import com.rallavex.tse.core.service.convert.ResourceFileConverter;
import com.rallavex.tse.core.service.query.PagerResourceQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * The content of a file is kept beside its row, in ts_resource_file_content rows of up to 1 MB, in
 * order of seq.
 */
@Service
public class ResourceFileServiceImpl implements ResourceFileService {
    /**
     * 1,048,576 bytes; a 2,621,440-byte upload becomes chunks of 1,048,576, 1,048,576 and 524,288
     * bytes with seq 0, 1 and 2.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    @Resource
    private ResourceFileMapper resourceFileMapper;

    @Resource
    private ResourceFileContentMapper resourceFileContentMapper;

    /**
     * Filters by tenant and a fragment of the name when set; newest first. Fills and returns the page passed.
     */
    @Override
    public Page<ResourceFile> listResourceFile(Page<ResourceFile> page, PagerResourceQuery query) {
        // Conditions with a null value are skipped, so a query with neither field set lists every
        // file; like matches the fragment anywhere in the name.
        QueryWrapper<ResourceFileDO> wrapper = new QueryWrapper<ResourceFileDO>()
                .eq(query.getTenantId() != null, "tenant_id", query.getTenantId())
                .like(query.getName() != null, "name", query.getName()).orderByDesc("id");
        // The starmap page is converted to a MyBatis-Plus page for the query, then the total and
        // the converted records are copied onto the caller's page.
        IPage<ResourceFileDO> rs = resourceFileMapper.selectPage(PageConverter.INSTANCE.convert(page, null), wrapper);
        page.setTotal(rs.getTotal());
        page.setRecords(StreamUtils.toList(rs.getRecords(), ResourceFileConverter.INSTANCE::convertToModel));
        return page;
    }

    /**
     * The tenant's file of that name, or null.
     */
    @Override
    public ResourceFile getResourceFile(String tenantId, String fileName) {
        List<ResourceFileDO> files = resourceFileMapper.selectList(new QueryWrapper<ResourceFileDO>()
                .eq("tenant_id", tenantId).eq("name", fileName));
        // If several rows share tenant and name, the first one returned is used.
        return files.isEmpty() ? null : ResourceFileConverter.INSTANCE.convertToModel(files.get(0));
    }

    @Override
    public ResourceFile getResourceFile(Long id) {
        return ResourceFileConverter.INSTANCE.convertToModel(resourceFileMapper.selectById(id));
    }

    /**
     * Fills fileSize and contentType from the upload when unset, and sets the generated id back on the
     * resource file.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveResourceFile(ResourceFile resourceFile, MultipartFile file) {
        // Values already set on the resource file win over what the upload reports.
        if (resourceFile.getFileSize() == null) {
            resourceFile.setFileSize(file.getSize());
        }
        if (resourceFile.getContentType() == null) {
            resourceFile.setContentType(file.getContentType());
        }
        resourceFile.setGmtCreate(new Date());
        resourceFile.setGmtUpdate(resourceFile.getGmtCreate());
        ResourceFileDO fileDO = ResourceFileConverter.INSTANCE.convertToPO(resourceFile);
        // The row goes in before the content so its generated id exists for each chunk's file_id.
        resourceFileMapper.insert(fileDO);
        resourceFile.setId(fileDO.getId());
        try (InputStream in = file.getInputStream()) {
            byte[] chunk;
            // readNBytes returns up to CHUNK_SIZE bytes and only falls short at the end of the
            // stream, so every chunk but the last is full. A zero-length read ends the loop, which
            // means an empty upload stores no content rows.
            for (int seq = 0; (chunk = in.readNBytes(CHUNK_SIZE)).length > 0; seq++) {
                ResourceFileContentDO content = new ResourceFileContentDO();
                content.setFileId(fileDO.getId());
                content.setSeq(seq);
                content.setContent(chunk);
                resourceFileContentMapper.insert(content);
            }
        } catch (IOException e) {
            // rollbackFor covers any Exception, so this unchecked wrapper still rolls back the
            // metadata row and the chunks already inserted.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The content's chunks in order, each read from the database when the iterator reaches it; empty
     * for an unknown id.
     */
    @Override
    public Iterator<byte[]> getResourceFileContent(Long id) {
        // Only the chunk ids are loaded up front, so at most one chunk's bytes are fetched per
        // step as the caller iterates.
        Iterator<Object> chunkIds = resourceFileContentMapper.selectObjs(new QueryWrapper<ResourceFileContentDO>()
                .select("id").eq("file_id", id).orderByAsc("seq")).iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return chunkIds.hasNext();
            }

            @Override
            public byte[] next() {
                // Each next runs one selectById, so reading a whole file costs one query per chunk
                // plus the id query.
                return resourceFileContentMapper.selectById(((Number) chunkIds.next()).longValue()).getContent();
            }
        };
    }

    /**
     * Removes the content too.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int delete(Long id) {
        // Chunks are removed first, in the same transaction as the row, and the return value
        // counts only the metadata row.
        resourceFileContentMapper.delete(new QueryWrapper<ResourceFileContentDO>().eq("file_id", id));
        return resourceFileMapper.deleteById(id);
    }
}
