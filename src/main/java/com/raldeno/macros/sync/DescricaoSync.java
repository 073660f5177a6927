/*
 * Turns a sync item kind, a status and a count into the Portuguese text shown for that step.
 * pv_Descricao dispatches on tipo, matched against the SYNCITEM constants of SyncBase, to one
 * private method per kind, and each of those switches on status over the STATUS constants. count
 * is inserted only into success texts, and idLanc changes only the sent-sales texts. tipo, status
 * and count are public and can be changed after construction, so the text reflects whatever values
 * they hold when pv_Descricao is called.
 */
package com.raldeno.macros.sync;

public class DescricaoSync {
	/**
	 * Selects the describer in pv_Descricao; a value matching no SYNCITEM case yields Item
	 * desconhecido.
	 */
	public int tipo;
	/**
	 * Holds one of the STATUS constants below; any other value falls to each describer's default
	 * text.
	 */
	public int status;
	/**
	 * Number of items processed, inserted only into STATUS_SUCCESS texts; descricaoSendVendas and
	 * descricaoWipeOut never show it.
	 */
	public int count;
	/**
	 * Identifier of a single sale; when above zero, the send-sales texts name that sale instead of
	 * sales in general.
	 */
	private long idLanc;
	
	/**
	 * Status codes read by the describers; STATUS_NEW is matched only by the vendas, send-vendas,
	 * cidades, send-clientes and wipe-out describers, and the others fall to their default text
	 * for it.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_START = 1;
	public static final int STATUS_NEUTRAL = 2;
	public static final int STATUS_SUCCESS = 3;
	public static final int STATUS_FAIL = 4;
	public static final int STATUS_WORKING = 5;
	
	/**
	 * Stores the values as given without range checks; tp and st are interpreted only when
	 * pv_Descricao runs.
	 */
	public DescricaoSync(int tp, int st, int cnt, long idl){
		tipo = tp;
		status = st;
		count = cnt;
		idLanc = idl;
	}
	
	/**
	 * Leaves idLanc at 0, so a send-sales entry built here describes all sales rather than one.
	 */
	public DescricaoSync(int tp, int st, int cnt){
		this(tp,st,cnt,0);
	}
	
	/**
	 * Returns the text for the current tipo and status; each case returns directly, so no case
	 * falls through into the next.
	 */
	public String pv_Descricao(){
		switch (tipo){
			case SyncBase.SYNCITEM_CLIENTES: {
				return descricaoGetClientes();
			}
			case SyncBase.SYNCITEM_SEND_CLIENTES: {
				return descricaoSendClientes();
			}
			case SyncBase.SYNCITEM_PRODUTOS: {
				return descricaoGetProdutos();
			}
			case SyncBase.SYNCITEM_CIDADES: {
				return descricaoGetCidades();
			}
			case SyncBase.SYNCITEM_ROTAS: {
				return descricaoGetRotas();
			}
			case SyncBase.SYNCITEM_SEND_VENDAS: {
				return descricaoSendVendas();
			}
			case SyncBase.SYNCITEM_WIPEOUT: {
				return descricaoWipeOut();
			}
			case SyncBase.SYNCITEM_VENDAS: {
				return descricaoGetVendas();
			}
			case SyncBase.SYNCITEM_GRUPOS: {
				return descricaoGetGrupos();
			}
			case SyncBase.SYNCITEM_FABRICANTES: {
				return descricaoGetFabricantes();
			}
			case SyncBase.SYNCITEM_PAGAMENTO: {
				return descricaoGetPagamentos();
			}
			case SyncBase.SYNCITEM_IMAGENS: {
				return descricaoGetImagens();
			}
			case SyncBase.SYNCITEM_FATURAS: {
				return descricaoGetCobranca();
			}
		}
		// Reached for any tipo without a case above.
		return "Item desconhecido";
	}
	
	/**
	 * For STATUS_SUCCESS with count 12, this gives Recebidos dados de faturamento de 12 vendas.
	 */
	private String descricaoGetVendas(){
		switch (status){
			case STATUS_NEW:{
				return "Receber dados de faturamento das vendas";
			}
			case STATUS_START:{
				return "Iniciando o recebimento dos dados de vendas";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de faturamento das vendas";
			}
			case STATUS_SUCCESS:{
				return "Recebidos dados de faturamento de " + count + " vendas";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de faturamento das vendas";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de faturamento das vendas";
			}
			default:{
				return "Dados de faturamento das vendas";
			}
		}
	}
	
	/**
	 * Chooses between two status tables by idLanc: with idLanc 57 and STATUS_SUCCESS the text is
	 * Venda 57 transmitida com sucesso!, while idLanc 0 or a negative value gives Vendas
	 * transmitidas com sucesso!.
	 */
	private String descricaoSendVendas(){
		if (idLanc > 0){
			switch(status){
				case STATUS_NEW:{
					return "Transmitir venda # " + idLanc;
				}
				case STATUS_START:{
					return "Iniciando a transmissão da venda # " + idLanc;
				}
				case STATUS_WORKING:{
					return "Transmitindo venda # " + idLanc;
				}
				case STATUS_SUCCESS:{
					return "Venda "+idLanc+" transmitida com sucesso!";
				}
				case STATUS_FAIL:{
					return "Falha ao transmitir venda # " + idLanc;
				}
				case STATUS_NEUTRAL:{
					return "Sem confirmação para a venda # " + idLanc;
				}
				default:{
					return "Transmitir venda # " + idLanc;
				}
			}
		} else {
			switch(status){
				case STATUS_NEW:{
					return "Enviar dados de vendas";
				}
				case STATUS_START:{
					return "Iniciando a transmissão das vendas";
				}
				case STATUS_WORKING:{
					return "Transmitindo vendas";
				}
				case STATUS_SUCCESS:{
					return "Vendas transmitidas com sucesso!";
				}
				case STATUS_FAIL:{
					return "Falha ao transmitir vendas";
				}
				case STATUS_NEUTRAL:{
					return "Nenhuma venda a transmitir";
				}
				default:{
					return "Transmitir vendas";
				}
			}
		}
	}
	
	/**
	 * STATUS_SUCCESS with count 3 yields Dados de 3 cidades recebidos.
	 */
	private String descricaoGetCidades(){
		switch (status){
			case STATUS_NEW:{
				return "Receber dados de cidades da rota";
			}
			case STATUS_START:{
				return "Iniciando recebimento dos dados de cidades";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de cidades";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " cidades recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de cidades";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de cidades a receber";
			}
			default:{
				return "Receber dados de cidades";
			}
		}
	}
	
	/**
	 * The success text leads with count, so 5 gives 5 cadastros de cliente enviados com sucesso!
	 */
	private String descricaoSendClientes(){
		switch(status){
			case STATUS_NEW:{
				return "Enviar cadastros de clientes novos e alterados";
			}
			case STATUS_START:{
				return "Iniciando o envio dos cadastros de cliente";
			}
			case STATUS_WORKING:{
				return "Enviando dados de clientes";
			}
			case STATUS_SUCCESS:{
				return count + " cadastros de cliente enviados com sucesso!";
			}
			case STATUS_FAIL:{
				return "Falha ao transmitir cadastros de cliente";
			}
			case STATUS_NEUTRAL:{
				return "Sem cadastros de cliente para enviar";
			}
			default:{
				return "Enviar cadastros de clientes";
			}
		}
	}
	
	/**
	 * Has no STATUS_NEW case, so a new entry shows the default Receber dados de clientes.
	 */
	private String descricaoGetClientes(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de clientes";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de clientes";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " clientes recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de clientes";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de clientes a receber";
			}
			default:{
				return "Receber dados de clientes";
			}
		}
	}
	
	/**
	 * Like descricaoGetClientes, STATUS_NEW falls to the default text here.
	 */
	private String descricaoGetRotas(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de rotas";
			}
			case STATUS_WORKING:{
				return "Recebendo dados das rotas";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " rotas recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de rotas";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de rotas a receber";
			}
			default:{
				return "Receber dados de rotas";
			}
		}
	}
	
	private String descricaoGetGrupos(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de grupos";
			}
			case STATUS_WORKING:{
				return "Recebendo dados dos grupos";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " grupos recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de grupos";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de grupos a receber";
			}
			default:{
				return "Receber dados de grupos";
			}
		}
	}
	
	private String descricaoGetFabricantes(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de fabricantes";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de fabricantes";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " fabricantes recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de fabricantes";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de fabricantes a receber";
			}
			default:{
				return "Receber dados de fabricantes";
			}
		}
	}
	
	private String descricaoGetProdutos(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de produtos";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de produtos";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " produtos recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de produtos";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de produtos a receber";
			}
			default:{
				return "Receber dados de produtos";
			}
		}
	}
	
	/**
	 * STATUS_START mentions pagamentos, while the other statuses speak of opções de pagamento.
	 */
	private String descricaoGetPagamentos(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de pagamentos";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de opções de pagamento";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " opções de pagamento recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de opções de pagamento";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de opções de pagamento";
			}
			default:{
				return "Receber dados de opções de pagamento";
			}
		}
	}
	
	/**
	 * The success text counts products with photos; count 8 gives Fotos de 8 produtos recebidos.
	 */
	private String descricaoGetImagens(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento das fotos de produtos";
			}
			case STATUS_WORKING:{
				return "Recebendo fotos de produtos";
			}
			case STATUS_SUCCESS:{
				return "Fotos de " + count + " produtos recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber fotos de produtos";
			}
			case STATUS_NEUTRAL:{
				return "Sem fotos de produto";
			}
			default:{
				return "Receber fotos de produtos";
			}
		}
	}
	
	/**
	 * Here count is the number of invoices received, as the success text shows.
	 */
	private String descricaoGetCobranca(){
		switch (status){
			case STATUS_START:{
				return "Iniciando recebimento dos dados de cobrança";
			}
			case STATUS_WORKING:{
				return "Recebendo dados de cobrança";
			}
			case STATUS_SUCCESS:{
				return "Dados de " + count + " faturas recebidos";
			}
			case STATUS_FAIL:{
				return "Falha ao receber dados de cobrança";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados de cobrança";
			}
			default:{
				return "Receber dados de cobrança";
			}
		}
	}
	
	/**
	 * STATUS_START and STATUS_WORKING share one text, and count is never shown.
	 */
	private String descricaoWipeOut(){
		switch (status){
			case STATUS_NEW:{
				return "Apagar todos os dados do dispositivo";
			}
			case STATUS_START:{
				return "Apagando dados do dispositivo";
			}
			case STATUS_WORKING:{
				return "Apagando dados do dispositivo";
			}
			case STATUS_SUCCESS:{
				return "Dados do dispositivo apagados com sucesso";
			}
			case STATUS_FAIL:{
				return "Falha ao apagar dados do dispositivo";
			}
			case STATUS_NEUTRAL:{
				return "Sem dados a apagar";
			}
			default:{
				return "Apagar dados do dispositivo";
			}
		}
	}
	
}
