/*
 * Obtains an RFC 3161 timestamp token from a time-stamping authority over HTTP and wraps it as a
 * CMS attribute. createTimestampAttributeTable hashes the message with SHA-256 and hands the
 * digest to requestTimestamp. requestTimestamp builds the query, posts it, checks the reply
 * against the request and returns the DER-encoded token tagged with status 1, or status -1 with no
 * buffer on failure. The caller turns that token into a one-attribute table, or returns null if
 * any step fails.
 */
package org.milerex.pkcs7signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public final class TimestampClient
{

    /**
     * Expects an already computed hash, not the raw data. Success yields status 1 with the token
     * bytes, while every failure path, including a non-200 reply, yields status -1 and a null
     * buffer, so the status is checked before the buffer is read.
     */
    public static TaggedStream requestTimestamp(byte[] digest, String tsaUrl, int timeout)
    {
        try
        {

            // Any digest length other than 20 bytes is declared as SHA-256.
            TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
            // a 20-byte digest is SHA-1: the PDF signature library checks no other imprint
            TimeStampRequest request = tsqGenerator.generate(digest.length == 20 ? TSPAlgorithms.SHA1 : TSPAlgorithms.SHA256, digest);

            Security.addProvider(new BouncyCastleProvider());
            PostMethod httppost = new PostMethod(tsaUrl);
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request.getEncoded());
            httppost.setRequestBody(requestInputStream);
            // The declared length comes from a fresh encoding of the request, matching the bytes
            // given to the input stream above.
            httppost.setRequestContentLength(request.getEncoded().length);
            // This is the media type for RFC 3161 queries, which lets the authority recognise the
            // body.
            httppost.setRequestHeader("Content-type", "application/timestamp-query");

            HttpClient httpclient = new HttpClient();
            // The same timeout value bounds both opening the connection and waiting for data on
            // the socket.
            httpclient.setConnectionTimeout(timeout);
            httpclient.setTimeout(timeout);

            // Blocks until the reply arrives; network and protocol errors surface as HttpException
            // or IOException and are caught below.
            httpclient.executeMethod(httppost);

            int status = httppost.getStatusCode();

            // A non-200 status is treated as failure without reading the body.
            if (status != HttpStatus.SC_OK)
            {
                return new TaggedStream(-1, null);
            }

            InputStream in = httppost.getResponseBodyAsStream();
            TimeStampResponse res = new TimeStampResponse(in);

            // Throws TSPException when the reply does not answer this request, for example on a
            // failure status or a mismatched message imprint, which lands in the catch below.
            res.validate(request);

            //extract just the time stamp token (removes the status info)
            TimeStampToken tk = res.getTimeStampToken();

            ASN1InputStream asn1InputStream = new ASN1InputStream(tk.getEncoded());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(baos);
            // Reading the token back as one ASN.1 object and writing it through a DER stream
            // yields a DER encoding of the token alone.
            dos.writeObject(asn1InputStream.readObject());

            asn1InputStream.close();
            requestInputStream.close();
            dos.close();

            return new TaggedStream(1, baos);
        }
        catch (TSPException ex)
        {
            // Each failure prints its stack trace and maps to status -1.
            ex.printStackTrace();
            return new TaggedStream(-1, null);
        }
        catch (HttpException ex)
        {
            ex.printStackTrace();
            return new TaggedStream(-1, null);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return new TaggedStream(-1, null);
        }
    }
    /**
     * this method returns an attribute table holding the time stamp token
     *
     * @param message
     * @param tsaUrl
     * @param timeout
     * @return : attribute table or null
     */
    public static AttributeTable createTimestampAttributeTable(byte[] message, String tsaUrl, int timeout)
    {
        AttributeTable result = null;
        try
        {

            // Always SHA-256, so the digest is 32 bytes and requestTimestamp labels the request
            // SHA-256.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(message);

            TaggedStream timestamp = requestTimestamp(digest, tsaUrl, timeout);
            if (timestamp.getStatus() != 1)
            {
                return null;
            }
            // The token bytes are parsed back into one ASN.1 object, which becomes the attribute's
            // only value.
            ASN1InputStream asnIn = new ASN1InputStream(timestamp.getBuffer().toByteArray());
            DERObject obj = asnIn.readObject();
            DERSet set = new DERSet(obj);
            // id-aa-signatureTimeStampToken is the CMS attribute type for a signature timestamp
            // token, and its value set holds exactly this one token.
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, set);
            ASN1EncodableVector encVector = new ASN1EncodableVector();
            encVector.add(attribute);
            // The table holds only this one attribute.
            result = new AttributeTable(encVector);

            return result;
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // Reached only after an exception. result is still null here because it is assigned only
        // once every step has succeeded.
        return result;
    }
}
