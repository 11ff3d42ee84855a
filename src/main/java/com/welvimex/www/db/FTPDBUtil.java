/*
 * Keeps orders in one SQLite table whose schema is built from TEXT_COLUMNS plus two integer price
 * columns. Writers upsert rows with saveOrder and remove them with deletePOrderById. Every read
 * goes through select, which maps each row back into an FtOrder in rowid order. All public methods
 * synchronize on the single shared instance that getInstance hands out, and that instance is
 * rebuilt whenever WELVIMEX.appContext changes.
 */
package com.welvimex.www.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvimex.www.WELVIMEX;
import com.welvimex.www.models.FtOrder;

import java.util.ArrayList;

/**
 * The local store of orders that are not verified yet, one row per FtOrder keyed by p_order_id,
 * so that reissuePurchase can verify them again later.
 */
public class FTPDBUtil extends SQLiteOpenHelper {
    private static final String DB_NAME = "ftp_orders.db";
    private static final String TABLE = "ft_order";
    /**
     * The first entry becomes the primary key and the rest become TEXT columns, so a new column
     * has to be added here and also in saveOrder and select.
     */
    private static final String[] TEXT_COLUMNS = {"p_order_id", "status", "product_id", "user_id",
            "c_order_id", "c_original_json", "c_token", "channel", "currency_code", "payload", "type",
            "amazonUserId"};
    private static FTPDBUtil instance;
    private final Context context;

    private FTPDBUtil(Context context) {
        // Schema version 1 with the default cursor factory; onCreate runs only when the database
        // file is first created.
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /**
     * Opened on WELVIMEX.appContext, and opened again if the SDK was initialised on another one.
     */
    public static synchronized FTPDBUtil getInstance() {
        // Contexts are compared by reference. On a change the old helper is closed before a new
        // one is opened on the current context.
        if (instance == null || instance.context != WELVIMEX.appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new FTPDBUtil(WELVIMEX.appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With the list above, the statement becomes CREATE TABLE ft_order (p_order_id TEXT
        // PRIMARY KEY, status TEXT, …, amazonUserId TEXT, base_price INTEGER, price INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (p_order_id TEXT PRIMARY KEY");
        for (int i = 1; i < TEXT_COLUMNS.length; i++) {
            sql.append(", ").append(TEXT_COLUMNS[i]).append(" TEXT");
        }
        db.execSQL(sql.append(", base_price INTEGER, price INTEGER)").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the order, or replaces the row with the same p_order_id.
     */
    public synchronized void saveOrder(FtOrder order) {
        ContentValues values = new ContentValues();
        values.put("p_order_id", order.getP_order_id());
        values.put("status", order.getStatus());
        values.put("product_id", order.getProduct_id());
        values.put("user_id", order.getUser_id());
        values.put("c_order_id", order.getC_order_id());
        values.put("c_original_json", order.getC_original_json());
        values.put("c_token", order.getC_token());
        values.put("channel", order.getChannel());
        values.put("currency_code", order.getCurrency_code());
        values.put("payload", order.getPayload());
        values.put("type", order.getType());
        values.put("amazonUserId", order.getAmazonUserId());
        values.put("base_price", order.getBase_price());
        values.put("price", order.getPrice());
        // On a duplicate p_order_id, SQLite's REPLACE deletes the old row and inserts a new one,
        // so the replaced order gets a fresh rowid and moves to the end of rowid order.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null user id finds the orders stored without one.
     */
    public synchronized ArrayList<FtOrder> selectOrderByUserId(String userId) {
        // In SQL, "= ?" never matches NULL, so a null id needs the IS NULL form.
        return userId == null ? select("user_id IS NULL") : select("user_id = ?", userId);
    }

    /**
     * In insertion order, so the last one is the newest.
     */
    public synchronized ArrayList<FtOrder> selectOrderByUserIdAndProductId(String userId, String productId) {
        return userId == null ? select("user_id IS NULL AND product_id = ?", productId)
                : select("user_id = ? AND product_id = ?", userId, productId);
    }

    /**
     * @return the order, or null when none is stored under that id
     */
    public synchronized FtOrder selectOrderByPOrderId(String pOrderId) {
        if (pOrderId == null) {
            return null;
        }
        ArrayList<FtOrder> orders = select("p_order_id = ?", pOrderId);
        // p_order_id is the primary key, so at most one row can match.
        return orders.isEmpty() ? null : orders.get(0);
    }

    public synchronized void deletePOrderById(String pOrderId) {
        if (pOrderId != null) {
            getWritableDatabase().delete(TABLE, "p_order_id = ?", new String[]{pOrderId});
        }
    }

    private ArrayList<FtOrder> select(String where, String... args) {
        ArrayList<FtOrder> orders = new ArrayList<>();
        // A null column list reads every column. Ordering by rowid returns rows in the order they
        // were inserted or last replaced.
        try (Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                FtOrder order = new FtOrder();
                order.setP_order_id(c.getString(c.getColumnIndexOrThrow("p_order_id")));
                order.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
                order.setProduct_id(c.getString(c.getColumnIndexOrThrow("product_id")));
                order.setUser_id(c.getString(c.getColumnIndexOrThrow("user_id")));
                order.setC_order_id(c.getString(c.getColumnIndexOrThrow("c_order_id")));
                order.setC_original_json(c.getString(c.getColumnIndexOrThrow("c_original_json")));
                order.setC_token(c.getString(c.getColumnIndexOrThrow("c_token")));
                order.setChannel(c.getString(c.getColumnIndexOrThrow("channel")));
                order.setCurrency_code(c.getString(c.getColumnIndexOrThrow("currency_code")));
                order.setPayload(c.getString(c.getColumnIndexOrThrow("payload")));
                order.setType(c.getString(c.getColumnIndexOrThrow("type")));
                order.setAmazonUserId(c.getString(c.getColumnIndexOrThrow("amazonUserId")));
                order.setBase_price(c.getInt(c.getColumnIndexOrThrow("base_price")));
                order.setPrice(c.getInt(c.getColumnIndexOrThrow("price")));
                orders.add(order);
            }
        }
        return orders;
    }
}
