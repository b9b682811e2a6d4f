/*
 * Reads BuildConfig.FLAVOR once, at construction. Only "auraglow" sets id and creates an Auraglow,
 * so in other builds id stays 0 and getAuraglow() returns null.
 */
package com.tordebex.blelight.flaovrs;

import android.content.Context;

import com.tordebex.blelight.BuildConfig;

public class Flavors {

	private int id = 0;

	private Auraglow auraglow;

	public Flavors(Context context) {

		switch (BuildConfig.FLAVOR) {

			case "auraglow": {

				id = Auraglow.ID;

				this.auraglow = new Auraglow(context);

				break;
			}

		}

	}

	public boolean isAuraglow() {

		return id == Auraglow.ID;
	}

	public Auraglow getAuraglow() {

		return this.auraglow;
	}

}
