/*
 * Cidade record stored via Sugar ORM: code, name and state abbreviation.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

public class Cidade extends SugarRecord
{
    public int codigo;
    public String nome;
    public String uf;
}
