package com.rallavex.tse.core.service.convert;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.common.util.CollectionUtils;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Copies paging data between the starmap Page and the MyBatis-Plus IPage, or between two starmap
 * Pages. A mapper function can turn each record into another type. Current page, size and total
 * are always copied unchanged.
 */
public class PageConverter {
    public static final PageConverter INSTANCE = new PageConverter();

    /**
     * The records list is handed over as the same reference, so later changes to the source list
     * also appear in the result.
     */
    public <T> IPage<T> convert(Page<T> page) {
        IPage<T> iPage = new com.baomidou.mybatisplus.extension.plugins.pagination.Page<>();

        iPage.setCurrent(page.getCurrent());
        iPage.setRecords(page.getRecords());
        iPage.setSize(page.getSize());
        iPage.setTotal(page.getTotal());

        return iPage;
    }

    public <T, K> IPage<K> convert(Page<T> page, Function<T, K> mapper) {
        IPage<K> iPage = new com.baomidou.mybatisplus.extension.plugins.pagination.Page<>();

        iPage.setCurrent(page.getCurrent());
        iPage.setSize(page.getSize());
        iPage.setTotal(page.getTotal());
        // Records are mapped only when there are some and a mapper is given. Otherwise the new
        // page keeps its default records, even though total is still copied.
        if (CollectionUtils.isNotEmpty(page.getRecords()) && Objects.nonNull(mapper)) {
            iPage.setRecords(page.getRecords().stream()
                    .map(mapper).collect(Collectors.toList())
            );
        }

        return iPage;
    }

    /**
     * Despite the parameter name, both source and result are starmap Pages; only the record type
     * changes. For example, ten Task records with a mapper give ten mapped records.
     */
    public <T, K> Page<K> convertToPage(Page<T> iPage, Function<T, K> mapper) {
        Page<K> page = new Page<>();

        page.setCurrent(iPage.getCurrent());
        page.setSize(iPage.getSize());
        page.setTotal(iPage.getTotal());
        if (CollectionUtils.isNotEmpty(iPage.getRecords()) && Objects.nonNull(mapper)) {
            page.setRecords(iPage.getRecords().stream()
                    .map(mapper).collect(Collectors.toList())
            );
        }

        return page;
    }
}
