/*
 * Product group record stored via Sugar ORM: code, description and a hierarquia string.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

public class Grupo extends SugarRecord
{
    public int codigo;
    public String descricao;
    public String hierarquia;
}
