/*
 * Finds a usable device account name: the constructor keeps the first AccountManager account whose
 * name contains "@" but not "@random". getName returns that name, or "" when none matched.
 */
package net.pellaro.android.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccount {

	static {
		try {
			// Makes class loading fail with a RuntimeException when the accounts API is absent.
			Class.forName ("android.accounts.Account");
		} catch (Exception ex) {
			throw new RuntimeException (ex);
		}
	}
	
	private Account account = null;
	
	public GoogleAccount (Context act){
		//get account name	
    	AccountManager accManager = AccountManager.get(act);
    	Account[] accounts = accManager.getAccounts();
    	for(Account a : accounts){
    		if(a.name.contains("@") && !a.name.contains("@random")){
    			account = a;
    			break;
    		}
    	}
	}
	
	public String getName(){
		return (account!=null) ? account.name : "" ;
	}

	public static void checkAvailable(){
	}
	
}
