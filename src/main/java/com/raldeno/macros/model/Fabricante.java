/*
 * Manufacturer record stored via Sugar ORM: a code and a description.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

public class Fabricante extends SugarRecord
{
    public int codigo;
    public String descricao;
}
