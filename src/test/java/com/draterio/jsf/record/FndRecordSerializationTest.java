/*
 * Checks that FndSerializationUtil.formatRecord and parseRecord round-trip a record: each test
 * builds a record, formats it to bytes, parses those bytes into a fresh record of the same name
 * and reads the values back. The first covers plain values and a nested array of records; the
 * second covers query conditions.
 */
package com.draterio.jsf.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draterio.jsf.record.serialization.FndSerializationUtil;

import java.util.Date;

import org.junit.Test;

public class FndRecordSerializationTest {

	@Test
	public void recordOfSeveralTypesParsesBackWithTheSameValues() throws Exception {
		FndRecord rec = new FndRecord("CUSTOMER");
		rec.add("NAME", "Acme");
		rec.add("SCORE", new FndNumber("SCORE", 12.5), null);
		// A fixed instant keeps the expected timestamp the same on every run.
		Date created = new Date(1700000000000L);
		rec.add("CREATED", new FndTimestamp("CREATED", created), null);
		rec.add("ACTIVE", new FndBoolean("ACTIVE", Boolean.TRUE), null);
		FndArray lines = new FndArray("LINES");
		FndRecord line = new FndRecord("LINE");
		line.add("TEXT", "first");
		lines.add(0, line);
		rec.add("LINES", lines, null);

		// The parsed copy must start empty of values, so a match can only come from the bytes.
		byte[] data = FndSerializationUtil.formatRecord(rec);
		FndRecord back = new FndRecord("CUSTOMER");
		FndSerializationUtil.parseRecord(data, back);

		assertEquals("Acme", back.getAttribute("NAME").toString());
		assertEquals(12.5, ((FndNumber) back.getAttribute("SCORE")).getValue(), 0.0);
		// Compared in whole seconds (1700000000000 ms becomes 1700000000), so only the sub-second
		// part may differ after the round trip.
		assertEquals(created.getTime() / 1000, ((FndTimestamp) back.getAttribute("CREATED")).getValue().getTime() / 1000);
		assertTrue(((FndBoolean) back.getAttribute("ACTIVE")).getValue());
		FndAbstractArray backLines = (FndAbstractArray) back.getAttribute("LINES");
		assertEquals(1, backLines.size());
		assertEquals("first", ((FndArray) backLines).get(0).getAttribute("TEXT").toString());
	}

	@Test
	public void queryConditionsParseBackWithOperatorAndValues() throws Exception {
		FndText name = new FndText("NAME");
		FndNumber score = new FndNumber("SCORE");
		FndRecord query = new FndRecord("CUSTOMER");
		query.add("NAME", name, null);
		query.add("SCORE", score, null);
		query.addCondition(name.createLikeCondition("Ac%"));
		query.addCondition(score.createBetweenCondition(1.0, 20.0));

		byte[] data = FndSerializationUtil.formatRecord(query);
		FndRecord back = new FndRecord("CUSTOMER");
		// The receiving record gets the same NAME and SCORE attributes as the query before
		// parsing.
		back.add("NAME", new FndText("NAME"), null);
		back.add("SCORE", new FndNumber("SCORE"), null);
		FndSerializationUtil.parseRecord(data, back);

		// The two conditions added come back as one, with the first (like) on the left and the
		// second (between) on the right.
		FndCondition both = back.getCondition();
		FndSimpleCondition like = (FndSimpleCondition) both.left.getRecord();
		assertEquals("NAME", like.getAttribute("NAME").toString());
		assertTrue(FndQueryOperator.isLikeOperator((FndAlpha) like.getAttribute("OPERATOR")));
		assertEquals("Ac%", like.getAttribute("VALUE").toString());
		FndSimpleCondition between = (FndSimpleCondition) both.right.getRecord();
		assertEquals(FndQueryOperator.BETWEEN.getValue(), between.getAttribute("OPERATOR").toString());
		// A between condition holds its value count, here 2, with the bounds at attribute indexes
		// 3 and 4.
		assertEquals("2", between.getAttribute("#VALUES").toString());
		assertEquals(1.0, ((FndNumber) between.getAttribute(3)).getValue(), 0.0);
		assertEquals(20.0, ((FndNumber) between.getAttribute(4)).getValue(), 0.0);
		// Made directly, without serializing, to check the operator it carries.
		assertEquals(FndQueryOperator.NOT_LIKE_IGNORE_CASE.getValue(), new FndAlpha("A")
				.createNotLikeIgnoreCaseCondition("x").getAttribute("OPERATOR").toString());
	}
}
