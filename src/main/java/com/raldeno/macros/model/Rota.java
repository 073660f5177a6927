/*
 * Route record stored via Sugar ORM: code, description, service days and a percentage.
 */
package com.raldeno.macros.model;

import com.orm.SugarRecord;

public class Rota extends SugarRecord
{
    public int codigo;
    public String descricao;
    public String diasAtendimento;
    public double percentual;
}
