package es.zalridex.modumapi.models.dao;

/**
 * Base of the app's purchase DAO, which posts its receipts itself.
 */
public class PurchaseDAO {
}
