/*
 * Runs the form engine against an in-memory schema built from entity_attribute_meta rows: setup
 * creates the app tables from those rows and caches their definitions, then inserts two customers.
 * The tests fill a form from a row and save changes, insert a row and queue an insert and a delete
 * message, expect a failing batch to keep nothing, and build a joined query. Each test starts from
 * a fresh activity and database, and the database is closed after it.
 */
package com.dorravo.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.draterio.crm.R;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.data.DynamicEntityAttributeMetaLoader;
import com.draterio.fndmob.android.data.DynamicEntityDefinitionCache;
import com.draterio.fndmob.android.touchapps.services.IfsMessageHandler;
import com.draterio.fndmob.android.touchapps.services.IfsMessageOut;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixRelationOperands;
import com.dorravo.architecture.constants.MetrixSaveResult;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.managers.MetrixFormManager;
import com.dorravo.architecture.managers.MetrixQueryManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.metadata.MetrixUpdateMessage;
import com.dorravo.architecture.utilities.DataField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.draterio.crm.device.AppProcessRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

@RunWith(AppProcessRunner.class)
public class FormEngineTest {

	private Activity activity;
	private LinearLayout layout;

	/** The schema the server's entity_attribute_meta would give, created as initialization does. */
	private static void entity(String table, String entity, String key, String... columns) {
		// The key comes first and every column takes the next index: entity("crm_cust_info",
		// "CrmCustInfo", "customer_id", "key_account") inserts customer_id at 0 with primary_key
		// "true" and key_account at 1 with "false".
		int index = 0;
		// Names are joined with spaces and split again, so with no extra columns "customer_id "
		// still gives one name, since split drops the trailing empty string.
		for (String column : (key + " " + String.join(" ", columns)).split(" "))
			MetrixDatabaseManager.executeSql("insert into entity_attribute_meta (entity, attribute_name, client_table_name, client_column_name,"
					+ " column_name, primary_key, mobile_datatype, column_index) values (?, ?, ?, ?, ?, ?, 'Text', ?)",
					new Object[] { entity, column, table, column, column, String.valueOf(column.equals(key)), index++ });
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		// The database must be open before the meta rows are written.
		MetrixDatabaseManager.createDatabaseAdapters(activity, 1);
		entity("customer_info", "CustomerInfo", "customer_id", "name", "country");
		entity("crm_cust_info", "CrmCustInfo", "customer_id", "key_account");
		DynamicEntityDefinitionCache.getInstance().setLoader(DynamicEntityAttributeMetaLoader.getInstance());
		// The create statements are built from the meta rows through the loader set just before,
		// so the loader must be set first.
		assertTrue(MetrixDatabaseManager.executeSqlArray(new ArrayList<String>(DatabaseDefinition.getInstance().getCreateAppTableStatements()), false, true));
		// The table definitions are cached only after the tables exist.
		MobileApplication.saveTableDefinitionToCache();
		// Only C1 has obj_id and obj_version, which its update message must carry; C2 has none.
		MetrixDatabaseManager.executeSql("insert into customer_info (customer_id, name, country, obj_id, obj_version) values ('C1', 'Acme', 'US', 'O1', '1')");
		// Only C1 gets a crm_cust_info row, for the join test.
		MetrixDatabaseManager.executeSql("insert into crm_cust_info (customer_id, key_account) values ('C1', 'TRUE')");
		MetrixDatabaseManager.executeSql("insert into customer_info (customer_id, name, country) values ('C2', 'Borealis', 'SE')");
		layout = new LinearLayout(activity);
		// The three edit fields carry the ids the column defs of customerForm name.
		for (int id : new int[] { R.id.customer__customer_id, R.id.customer__name, R.id.customer__country }) {
			EditText field = new EditText(activity);
			field.setId(id);
			layout.addView(field);
		}
	}

	@After
	public void tearDown() {
		MetrixDatabaseManager.closeDatabase();
	}

	private MetrixFormDef customerForm(MetrixTransactionTypes type) {
		MetrixTableDef table = new MetrixTableDef("customer_info", type);
		// Only the UPDATE form is held to row C1; the INSERT form has no constraint.
		if (type == MetrixTransactionTypes.UPDATE)
			table.constraints.add(new MetrixConstraintDef("customer_id", MetrixConstraintOperands.EQUALS, "C1", String.class));
		table.columns.add(new MetrixColumnDef(R.id.customer__customer_id, "customer_id", true, String.class, true, "Id"));
		table.columns.add(new MetrixColumnDef(R.id.customer__name, "name", true, String.class, "Name"));
		table.columns.add(new MetrixColumnDef(R.id.customer__country, "country", false, String.class, "Country"));
		return new MetrixFormDef(table);
	}

	private String text(int id) {
		return ((EditText) layout.findViewById(id)).getText().toString();
	}

	/**
	 * Queued messages are grouped under integer keys; the tests read the group under 0.
	 */
	private static Map<Integer, ArrayList<IfsMessageOut>> outgoing() {
		return IfsMessageHandler.getMessagesToSend();
	}

	@Test
	public void aFormShowsItsRowAndSavingAChangeQueuesIt() {
		MetrixFormDef form = customerForm(MetrixTransactionTypes.UPDATE);
		// setupForm fills the fields from the row the constraint picks, so the name shows "Acme".
		MetrixFormManager.setupForm(activity, layout, form);
		assertEquals("Acme", text(R.id.customer__name));
		((EditText) layout.findViewById(R.id.customer__name)).setText("Acme Corp");

		// The transaction is taken for customer_info keyed by customer_id.
		MetrixSaveResult result = MetrixUpdateManager.update(activity, layout, form, MetrixTransaction.getTransaction("customer_info", "customer_id"),
				false, null, false, "Customer");
		assertEquals(MetrixSaveResult.SUCCESSFUL, result);
		assertEquals("Acme Corp", MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='C1'"));
		// A saved change also writes a row to customer_info_LOG and queues a READY message for the
		// table.
		assertEquals(1, MetrixDatabaseManager.getCount("customer_info_LOG", "name='Acme Corp' and customer_id='C1'"));
		assertEquals(1, MetrixDatabaseManager.getCount("mm_message_out", "status='READY' and table_name='customer_info'"));
		IfsMessageOut message = outgoing().get(0).get(0);
		// The message must hold the new name, the update operation and obj_version 1, and leave
		// out the unchanged country.
		assertTrue(message.message, message.message.contains("\"name\":\"Acme Corp\"") && message.message.contains("\"__crud_operation\":\"update\"")
				&& message.message.contains("\"obj_version\":\"1\"") && !message.message.contains("country"));
	}

	@Test
	public void aNewRowIsInsertedAndADeleteMessageCarriesItsKeys() {
		MetrixFormDef form = customerForm(MetrixTransactionTypes.INSERT);
		MetrixFormManager.setupForm(activity, layout, form);
		((EditText) layout.findViewById(R.id.customer__customer_id)).setText("C9");
		((EditText) layout.findViewById(R.id.customer__name)).setText("Nine");
		// An insert is saved with no transaction passed.
		assertEquals(MetrixSaveResult.SUCCESSFUL, MetrixUpdateManager.update(activity, layout, form, null, false, null, false, "Customer"));
		assertEquals("Nine", MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='C9'"));
		assertEquals(1, MetrixDatabaseManager.getCount("mm_message_out", "transaction_type='insert'"));

		// A delete message is built by hand, carrying only the key of C2.
		MetrixUpdateMessage delete = new MetrixUpdateMessage("customer_info", "Customer", MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);
		delete.values.put("customer_id", "C2");
		assertTrue(delete.save());
		// Saving it must store a READY row whose JSON holds the key.
		Hashtable<String, String> row = MetrixDatabaseManager.getFieldStringValues("mm_message_out", new String[] { "message", "status" },
				"transaction_type='delete'");
		assertEquals("READY", row.get("status"));
		assertTrue(row.get("message").contains("\"customer_id\":\"C2\""));
		boolean sent = false;
		// The delete may sit anywhere in group 0, so each queued message is checked.
		for (IfsMessageOut out : outgoing().get(0))
			sent |= out.message.contains("\"__crud_operation\":\"delete\"") && out.message.contains("C2");
		assertTrue(sent);
	}

	@Test
	public void aFailedChangeKeepsNothing() {
		// The batch inserts C5 and then updates a row that does not exist.
		ArrayList<com.dorravo.architecture.metadata.MetrixSqlData> changes = new ArrayList<com.dorravo.architecture.metadata.MetrixSqlData>();
		com.dorravo.architecture.metadata.MetrixSqlData insert = new com.dorravo.architecture.metadata.MetrixSqlData("customer_info", MetrixTransactionTypes.INSERT);
		insert.dataFields.add(new DataField("customer_id", "C5"));
		changes.add(insert);
		changes.add(new com.dorravo.architecture.metadata.MetrixSqlData("customer_info", MetrixTransactionTypes.UPDATE, "customer_id='none'"));
		// The test expects the update that matches no row to fail the whole batch, so the insert
		// of C5 is rolled back and no message is queued.
		assertTrue(!MetrixUpdateManager.update(changes, true, null, "two", null, false));
		assertEquals(0, MetrixDatabaseManager.getCount("customer_info", "customer_id='C5'"));
		assertEquals(0, MetrixDatabaseManager.getCount("mm_message_out", null));
	}

	@Test
	public void aQueryJoinsRelatedTablesWithItsConstraintAliasedTableColumn() {
		// The country constraint keeps C1 (US) and drops C2 (SE).
		MetrixTableDef customer = new MetrixTableDef("customer_info", MetrixTransactionTypes.SELECT);
		customer.columns.add(new MetrixColumnDef(R.id.customer__name, "name", false, String.class, "Name"));
		customer.constraints.add(new MetrixConstraintDef("country", MetrixConstraintOperands.EQUALS, "US", String.class));
		// The left outer join on customer_id adds crm_cust_info's columns to each customer row.
		MetrixTableDef crm = new MetrixTableDef("crm_cust_info", MetrixTransactionTypes.SELECT,
				new MetrixRelationDef("customer_info", "customer_id", "customer_id", MetrixRelationOperands.LEFT_OUTER));
		crm.columns.add(new MetrixColumnDef(R.id.crm_cust_info__key_account, "key_account", false, String.class, "Key"));
		ArrayList<MetrixTableDef> tables = new ArrayList<MetrixTableDef>();
		tables.add(customer);
		tables.add(crm);
		// The built query names each column table__column, the join's columns included.
		String sql = MetrixQueryManager.buildQuery(layout, new MetrixFormDef(tables));
		android.database.Cursor rows = MetrixDatabaseManager.rawQuery(sql + " order by customer_info__name", null);
		// Only C1 passes the constraint, so one row comes back, with key_account TRUE from the
		// join.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("Acme", rows.getString(rows.getColumnIndex("customer_info__name")));
		assertEquals("TRUE", rows.getString(rows.getColumnIndex("crm_cust_info__key_account")));
		// The query must also select the row id, aliased the same way.
		assertTrue(rows.getColumnIndex("customer_info__metrix_row_id") >= 0);
		rows.close();
	}
}
