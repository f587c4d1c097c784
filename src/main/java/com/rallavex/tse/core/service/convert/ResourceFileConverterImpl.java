package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ResourceFileDO;
import com.rallavex.tse.core.model.ResourceFile;

/**
 * Copies every resource file field between the row and the model in both directions, with no
 * conversion. A null input gives null. The same fields are set each way, so a round trip keeps the
 * values.
 */
public class ResourceFileConverterImpl implements ResourceFileConverter {

    @Override
    public ResourceFile convertToModel(ResourceFileDO po) {
        if (po == null) {
            return null;
        }

        // A new model is built on each call. Each field is assigned from the row directly, so any
        // object field refers to the same instance as in the row.
        ResourceFile resourceFile = new ResourceFile();

        resourceFile.setId(po.getId());
        resourceFile.setTenantId(po.getTenantId());
        resourceFile.setCode(po.getCode());
        resourceFile.setName(po.getName());
        resourceFile.setDescription(po.getDescription());
        resourceFile.setContentType(po.getContentType());
        resourceFile.setFileSize(po.getFileSize());
        // Versions are copied without checking or parsing.
        resourceFile.setVersions(po.getVersions());
        resourceFile.setGmtUpdate(po.getGmtUpdate());
        resourceFile.setGmtCreate(po.getGmtCreate());
        resourceFile.setUpdateOperator(po.getUpdateOperator());
        resourceFile.setCreateOperator(po.getCreateOperator());

        return resourceFile;
    }


    @Override
    public ResourceFileDO convertToPO(ResourceFile model) {
        if (model == null) {
            return null;
        }

        // Tenant, code and other descriptive fields are copied as they are, with no defaults
        // filled in for null values.
        ResourceFileDO resourceFileDO = new ResourceFileDO();

        resourceFileDO.setId(model.getId());
        resourceFileDO.setGmtUpdate(model.getGmtUpdate());
        resourceFileDO.setGmtCreate(model.getGmtCreate());
        resourceFileDO.setUpdateOperator(model.getUpdateOperator());
        resourceFileDO.setCreateOperator(model.getCreateOperator());
        resourceFileDO.setTenantId(model.getTenantId());
        resourceFileDO.setCode(model.getCode());
        resourceFileDO.setName(model.getName());
        resourceFileDO.setDescription(model.getDescription());
        resourceFileDO.setContentType(model.getContentType());
        resourceFileDO.setFileSize(model.getFileSize());
        // Versions go back to the row as the same value, keeping the round trip intact.
        resourceFileDO.setVersions(model.getVersions());

        return resourceFileDO;
    }
}
