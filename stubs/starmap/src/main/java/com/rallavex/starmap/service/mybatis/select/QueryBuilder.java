/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mybatis.select;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Builds a query from the annotated fields of a query object that are set. */
public class QueryBuilder {

    public static <T> QueryWrapper<T> build(Object query) {
        QueryWrapper<T> wrapper = new QueryWrapper<>();
        if (query == null) {
            return wrapper;
        }
        for (Class<?> type = query.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = read(field, query);
                if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    continue;
                }
                if (field.isAnnotationPresent(ConditionSql.class)) {
                    wrapper.apply(value.toString());
                }
                Condition condition = field.getAnnotation(Condition.class);
                if (condition == null) {
                    continue;
                }
                switch (condition.rel()) {
                    case IN:
                        wrapper.in(condition.value(), (Collection<?>) value);
                        break;
                    case LIKE:
                        wrapper.like(condition.value(), value);
                        break;
                    case LTE:
                        wrapper.le(condition.value(), value);
                        break;
                    case GTE:
                        wrapper.ge(condition.value(), value);
                        break;
                    default:
                        wrapper.eq(condition.value(), value);
                }
            }
        }
        OrderBy orderBy = query.getClass().getAnnotation(OrderBy.class);
        if (orderBy != null) {
            wrapper.last("ORDER BY " + orderBy.value());
        }
        return wrapper;
    }

    /** One page of the rows the query selects. */
    public static <T> com.rallavex.starmap.common.entity.Page<T> page(BaseMapper<T> mapper,
            com.rallavex.starmap.common.entity.Page<?> page, Object query) {
        return page(mapper, page, query, Function.identity());
    }

    /** One page of the rows the query selects, each converted. */
    public static <T, R> com.rallavex.starmap.common.entity.Page<R> page(BaseMapper<T> mapper,
            com.rallavex.starmap.common.entity.Page<?> page, Object query, Function<T, R> converter) {
        Page<T> result = mapper.selectPage(new Page<>(page.getCurrent(), page.getSize()), build(query));
        com.rallavex.starmap.common.entity.Page<R> rows = new com.rallavex.starmap.common.entity.Page<>();
        rows.setCurrent(result.getCurrent());
        rows.setSize(result.getSize());
        rows.setTotal(result.getTotal());
        rows.setRecords(result.getRecords().stream().map(converter).collect(Collectors.toList()));
        return rows;
    }

    private static Object read(Field field, Object query) {
        if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(query);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
