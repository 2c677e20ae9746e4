/*
 * Opens a client QUIC connection from an address record and blocks until the handshake finishes or
 * fails. connectWithSocket derives a server name from the record's encoded data, resolves the
 * record into a concrete address when needed, builds the connection with one cipher suite and the
 * given credentials, then starts its receiver and sender threads and the TLS handshake. It waits
 * up to five seconds for the connected latch; on failure it marks the shared state Failed, aborts
 * and closes the connection. In connectWithSocket every throwable leaves through rethrowUnchecked,
 * so checked exceptions escape undeclared.
 */
package quic.core;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import address.AddressField;
import address.AddressRecord;
import address.AddressSet;
import address.Protocol;
import address.ResolverContext;
import callback.StreamCloser;
import config.ConfigSource;
import defaults.DefaultConfig;
import lookup.LookupConfig;
import lookup.Lookups;
import resolver.AddressResolver;
import session.ClientCredentials;
import session.ConnectionCallback;
import session.TransportSettings;
import tls.CipherSuite;

public abstract class QuicConnector {
   public static final int defaultValue;


   /**
    * Delegates with a null socket; postConnect runs only when options enable it, and only after
    * connectWithSocket has returned a connected instance, since every failure there throws.
    */
   public static QuicClientConnection connect(Connection connection, AddressRecord address, ConnectOptions options, ClientCredentials certificate, AddressResolver resolver) {
      long time = System.currentTimeMillis();

      QuicClientConnection quicConnection = connectWithSocket(connection, address, options, certificate, resolver, (DatagramSocket)null);
      if(options.postConnectEnabled) {
         quicConnection.postConnect();
      }

      return quicConnection;
   }
   

   public static QuicClientConnection connectWithSocket(Connection connection, AddressRecord address, ConnectOptions options, ClientCredentials certificate, AddressResolver resolver, final DatagramSocket existingSocket) {
      try {
         String serverName;
         boolean hasHostName = address.hasHostName();
         byte[] data = address.data;
         // A record with a host name yields the value extracted for the four name fields;
         // otherwise the IP address fields are extracted and that address's host name is used.
         // Either way a null extraction result throws NullPointerException.
         if(hasHostName) {
            com.google.protobuf.CodedInputStream message = com.google.protobuf.CodedInputStream.newInstance(data);
            Object[] keys = {AddressField.HOST_NAME, AddressField.SERVER_NAME, AddressField.DOMAIN_NAME, AddressField.TARGET_NAME};
            HashSet keySet = new HashSet<>(4);
            for(int i = 0; i < 4; i++) {
               Object key = keys[i];
               Objects.requireNonNull(key);
               // The duplicate check rejects a key listed twice, so the set passed to extract
               // holds each key once.
               if(!keySet.add(key)) {
                  throw new IllegalArgumentException("duplicate element: " + key);
               }
            }
            Object value = AddressField.extract(message, Collections.unmodifiableSet(keySet));
            Objects.requireNonNull(value);
            serverName = (String) value;
         } else {
            com.google.protobuf.CodedInputStream message = com.google.protobuf.CodedInputStream.newInstance(data);
            Object[] keys = {AddressField.IPV4_ADDRESS, AddressField.IPV6_ADDRESS};
            HashSet keySet = new HashSet<>(2);
            for(int i = 0; i < 2; i++) {
               Object key = keys[i];
               Objects.requireNonNull(key);
               if(!keySet.add(key)) {
                  throw new IllegalArgumentException("duplicate element: " + key);
               }
            }
            Object value = AddressField.extract(message, Collections.unmodifiableSet(keySet));
            Objects.requireNonNull(value);
            // InetAddress.getHostName may perform a reverse lookup when the address was built
            // without a name.
            serverName = ((InetAddress) value).getHostName();
         }
      
         AddressRecord serverAddress;
         // When the record needs resolution, its name is looked up and only results whose protocol
         // equals the original record's protocol are kept; e.g. a lookup returning records of two
         // protocols keeps just the matching ones.
         if(address.needsResolution()) {
            final AddressSet addresses = new AddressSet();
            Set lookups;
            if(address.needsResolution()) {
               LookupConfig domain = resolver.config;
               final ResolverContext additionalRecords = resolver.context.get();
               final HashSet<AddressRecord> initializer = new HashSet<>();
               lookups = initializer;
               if(address.needsResolution()) {
                  String addressStr = address.getHostName();
                  Objects.requireNonNull(addressStr);

                  try {
                     final Protocol protocol = address.protocol;
                     for(AddressRecord row : Lookups.resolve(domain, additionalRecords, addressStr, new HashSet<>())) {
                        if (Objects.equals(row.protocol, protocol)) {
                           initializer.add(row);
                        }
                     }
                  } catch (Throwable e) {
                     // A failed lookup is reported as itself, not as an empty address set.
                     throw new ConnectException(e.getMessage());
                  }
               }
            } else {
               // Wraps the record itself as a one-element unmodifiable set; a null record would
               // throw NullPointerException.
               Object[] elements = new Object[]{address};
               HashSet single = new HashSet<>(1);
               Object element = elements[0];
               if(element != null) {
                  if(!single.add(element)) {
                     throw new IllegalArgumentException("duplicate element: " + element);
                  }
               } else {
                  throw new NullPointerException();
               }
               lookups = Collections.unmodifiableSet(single);
            }
            addresses.addAll(lookups);

            // select chooses one record from the collected set; a null choice ends the attempt
            // with ConnectException.
            AddressRecord newAddress = AddressResolver.select(addresses);
            if(newAddress == null) {
               throw new ConnectException("no addresses left");
            }

            serverAddress = newAddress;
         } else {
            serverAddress = address;
         }
      
         boolean ipv6 = false; 
         try {
            // If the check throws, ipv6 stays false and the non-IPv6 timeout applies.
            ipv6 = AddressRecord.isIpv6(serverAddress.getInetAddress());
         } catch(Throwable e) {
            serverAddress.toString();
         }

         // IPv6 servers start with a 100 ms initial timeout, all others with 500 ms.
         int initialTimeoutMillis = ipv6 ? 100 : 500;

         InetSocketAddress serverSocketAddress;
         try {
            // An unresolvable address surfaces as ConnectException carrying the original message.
            serverSocketAddress = new InetSocketAddress(serverAddress.getInetAddress(), serverAddress.getPort());
         } catch(UnknownHostException e) {
            throw new ConnectException(e.getMessage());
         }

         Protocol perspective = serverAddress.protocol;
         // The offered cipher list is unmodifiable and holds exactly one suite.
         Object[] suites = {CipherSuite.TLS_AES_128_GCM_SHA256};
         ArrayList suiteList = new ArrayList<>(1);
         Object suite = suites[0];
         Objects.requireNonNull(suite);
         suiteList.add(suite);
         List cipherSuites = Collections.unmodifiableList(suiteList);
      
         TransportSettings transportParameters = new TransportSettings(serverAddress.protocol);
         // Certificate and private key come from the caller's credentials and go straight to the
         // connection constructor.
         X509Certificate cert = certificate.certificate;
      
         PrivateKey pk = certificate.privateKey;

         StreamCloser emptyCallback = new StreamCloser(3);
         ConnectionCallback migrationCallback = new ConnectionCallback(connection, 1);
            
         QuicClientConnection quicConnection = new QuicClientConnection(
               serverName, 
               perspective, 
               serverSocketAddress, 
               initialTimeoutMillis, 
               cipherSuites,
               transportParameters,
               cert,
               pk,
               existingSocket,
               emptyCallback,
               migrationCallback
         );

         // This reference is the connection's own state, so the Failed writes below are visible
         // through the connection.
         AtomicReference<ConnectionState> state = quicConnection.state;
         ConfigSource source = quicConnection.config.source;
         // A configured source is read for settings; without one, DefaultConfig.DEFAULT applies.
         // Configuration happens before the receiver and sender threads start, and the handshake
         // starts only after both have been started.
         quicConnection.configure(source != null ? source.read() : DefaultConfig.DEFAULT);
         quicConnection.receiver.thread.start();
         quicConnection.sender.thread.start();

         try {
            quicConnection.tlsSettings.start();
         } catch(Throwable e) {
            // The receiver and sender threads are already running, so they are stopped here.
            state.set(ConnectionState.Failed);
            quicConnection.abort();
            quicConnection.close();
            throw new ConnectException("Handshake start failed " + e.getMessage());
         }

         try {
            int seconds = 5;
            // Waits at most five seconds; a timeout marks the state Failed, shuts the connection
            // down and throws TimeoutException.
            if(!quicConnection.connectedLatch.await((long)seconds, TimeUnit.SECONDS)) {
               state.set(ConnectionState.Failed);
               quicConnection.abort();
               quicConnection.close();
               throw new TimeoutException("Connection timed out after " + seconds + " s");
            }

            // The latch opening alone is not taken as success: any state other than Connected gets
            // the same cleanup and a ConnectException.
            if(state.get() != ConnectionState.Connected) {
               state.set(ConnectionState.Failed);
               quicConnection.abort();
               quicConnection.close();
               throw new ConnectException("Handshake error");     
            }
         } catch (InterruptedException e) {
            state.set(ConnectionState.Failed);
            quicConnection.abort();
            quicConnection.close();
            // After cleanup the same InterruptedException propagates, and the outer catch passes
            // it through unchanged.
            throw e; 
         }

         return quicConnection;
      } catch (Throwable e) {
         // Every throwable, checked or not, leaves unchanged; writing throw here lets the compiler
         // see that the method ends.
         throw rethrowUnchecked(e);
      }
   }

   // Rethrows checked exceptions without declaring them in the signature.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased at run time, so no ClassCastException occurs and the original
      // throwable is thrown as is; the method never returns normally.
      throw (T) thrown;
   }


   static {
      // defaultValue is fixed at 0 when the class loads.
      defaultValue = 0;
      new AtomicInteger(0);
      new AtomicInteger(0);
   }
}
