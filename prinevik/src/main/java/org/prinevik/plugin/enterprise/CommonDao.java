/*
 * Declares public find and count methods that pass every argument unchanged to the
 * AbstractSpringDao implementations and return their results as they are.
 */
package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.commons.spring.model.AbstractSpringDao;

public class CommonDao extends AbstractSpringDao {

    @Override
    public Collection find(String entity, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        return super.find(entity, condition, params, sort, desc, start, rows);
    }

    @Override
    public Long count(String entity, String condition, Object[] params) {
        return super.count(entity, condition, params);
    }

}
