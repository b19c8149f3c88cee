/*
 * Sets a Lookup's resolver to the first DNS server of the active network, so prepare has to be
 * called before the lookup runs.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

// dnsjava can't read Android's DNS settings: ask the active network for its first DNS server.
// Where it names none, the lookup keeps the resolver that the caller set.
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Without a link for the active network, or with no server in its list, the function returns
    // here and sets nothing.
    val dnsServer = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers?.firstOrNull() ?: return
    val resolver = SimpleResolver(dnsServer)
    resolver.setTCP(true)
    setResolver(resolver)
}
