package com.solnolia.droid.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.solnolia.droid.AppTest;

import org.junit.Test;

public class NetworkUtilsTest extends AppTest {

    @Test
    public void aLinkKeepsItsPortAndQuery() throws Exception {
        assertEquals("http://books.example:8080/get/book.epub?id=7",
                NetworkUtils.uriToUrl(Uri.parse("http://books.example:8080/get/book.epub?id=7")).toString());
    }
}
