package com.raldeno.macros.interfaces;

import com.raldeno.macros.model.Venda;

// Essa interface pode ser utilizada por qualquer fragmento que queira informar ao host seu título
// e o fragmento ativo. Ou, ainda, solicitar que o botão flutuante seja exibido (ou não exibido).
public interface MacrosFragment
{
    public void setTitulo(String titulo);
    /**
     * idfragment is a plain int, so nothing here restricts which values are accepted.
     */
    public void setActiveFragment(int idfragment);
    public void showFAB(boolean mostrar);
    /**
     * Passes the current Venda to the host so it can be shown or used there.
     */
    public void setVenda(Venda venda);
}
