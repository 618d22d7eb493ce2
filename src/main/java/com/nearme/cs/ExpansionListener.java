package com.nearme.cs;

//this interface for expansion
public interface ExpansionListener {

}
