package com.caldanor.cbhycp.utils.id;

import com.caldanor.cbhycp.utils.id.exception.IdException;

import java.io.Serializable;

/**
 * 标识符生成器
 *
 */
public interface IdentifierGenerator{
    
    /**
     * 获得标识符
     * 
     * @return 标识符
     */
    public Serializable generate() throws IdException;
    
}
