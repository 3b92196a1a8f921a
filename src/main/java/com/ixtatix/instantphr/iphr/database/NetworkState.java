package com.ixtatix.instantphr.iphr.database;

public enum  NetworkState {
	CONNECTED, NONETWORK, NETWORK_RECOVERED;

}
