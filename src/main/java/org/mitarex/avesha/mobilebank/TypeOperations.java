/*
 * Builds a list of operation types with ids 0, 1 and 2 and captions from the type_oper_* string
 * resources, and lets callers look one up by id. The first constructor adds all three fixed
 * entries; the second adds only the types listed in a database cursor.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;

public class TypeOperations {

	public ArrayList<TypeOperation> lstTypeOperation;	
	
	public class TypeOperation {
		public int id;
		public String caption;
		
		public TypeOperation(int id, String caption) 
		{
			this.id = id;
			this.caption = caption;
		}
	}

	
	
	public TypeOperations (Context ctx)
	{
		Resources res = ctx.getResources();
		// ---------------------
		// - выводим захардкоженные значения
		// ---------------------
		lstTypeOperation = new ArrayList<TypeOperation>();
		lstTypeOperation.add(new TypeOperation(0,res.getString(R.string.type_oper_none)));
		lstTypeOperation.add(new TypeOperation(1,res.getString(R.string.type_oper_prihod)));
		lstTypeOperation.add(new TypeOperation(2,res.getString(R.string.type_oper_rashod)));
		
	}
	
	/**
	 * Reads the integer "type" column row by row. Values other than 0, 1 and 2 are skipped,
	 * repeated values add repeated entries, and an empty cursor gives an empty list. The cursor is
	 * closed here, so the caller must not use it afterwards.
	 */
	public TypeOperations (Context ctx, Cursor c)
	{
		Resources res = ctx.getResources();
		
		// ---------------------
		// - выводим значения из БД
		// ---------------------
		
		lstTypeOperation = new ArrayList<TypeOperation>();
		
		int ixType = 0;
		int type = 0;
		
		c.moveToFirst();		

		while (!c.isAfterLast())
		{
			ixType = c.getColumnIndex("type");
			type = c.getInt(ixType);
	
			if (type == 0)
			{
				lstTypeOperation.add(new TypeOperation(0,res.getString(R.string.type_oper_none)));				
			}
			else if (type == 1)
			{
				lstTypeOperation.add(new TypeOperation(1,res.getString(R.string.type_oper_prihod)));				
			}
			else if (type == 2)
			{
				lstTypeOperation.add(new TypeOperation(2,res.getString(R.string.type_oper_rashod)));				
			}
			c.moveToNext();
		}
	    
		c.close();
	}
	
	/**
	 * Linear search that returns the first entry with the given id. It returns null when no entry
	 * matches, for example type 2 when the cursor held only 0 and 1.
	 */
	public TypeOperation find (int type)
	{
		TypeOperation typeOper = null;
		
		for (int i=0; i<lstTypeOperation.size();i++)
		{
			if (lstTypeOperation.get(i).id == type)
			{
				typeOper = lstTypeOperation.get(i);
				break;
			}
		}
		
		return (typeOper);
	}
}
