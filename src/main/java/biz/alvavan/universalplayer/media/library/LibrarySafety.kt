/*
 * Validates and cleans provider JSON for the media library before any of it is used. Callers check
 * a raw body with boundJson first, then get rows, ids, numbers and text through helpers that
 * return null for unusable values. Calls fail() for malformed input and raise LIMIT for input that
 * is too large. text() removes control characters, drops values that look private or contain a
 * supplied secret, and cuts to a code-point length; metadata() uses it to fill LibraryMetadata.
 */
package biz.alvavan.universalplayer.media.library

import biz.alvavan.universalplayer.api.MediaProtocol
import biz.alvavan.universalplayer.media.live.LiveCancellation
import biz.alvavan.universalplayer.media.live.LiveError
import biz.alvavan.universalplayer.media.live.LiveFailure
import biz.alvavan.universalplayer.media.live.PlaybackContext
import biz.alvavan.universalplayer.media.live.PlaybackSource
import biz.alvavan.universalplayer.media.live.providerHttpUri
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object LibrarySafety {
    /**
     * These bounds are shared with callers; rows() applies MAX_ROWS by default.
     */
    const val PAGE_SIZE=100; const val MAX_PAGES=10_000; const val MAX_ROWS=20_000; const val MAX_CATEGORIES=2_000; const val MAX_EPISODES=2_000
    private val unsignedId=Regex("[0-9]{1,19}"); private val positiveId=Regex("[1-9][0-9]{0,18}")
    private val controlCharacters=Regex("[\\p{Cc}\\p{Cf}]+")
    fun fail():Nothing=throw LiveFailure(LiveError.INVALID_RESPONSE)
    /**
     * CancellationException is itself an Exception, so it must be caught first to pass through
     * unchanged; any other non-LiveFailure exception becomes INVALID_RESPONSE.
     */
    fun <T> guarded(block:()->T):T{ try{ return block() }catch(failure:CancellationException){ throw failure }catch(failure:LiveFailure){ throw failure }catch(error:Exception){ fail() } }
    /**
     * Turns form encoding into percent encoding: spaces become %20, the tilde stays literal, and
     * the asterisk is escaped.
     */
    fun encode(value:String):String=URLEncoder.encode(value,"UTF-8").replace("+","%20").replace("%7E","~").replace("*","%2A")
    /**
     * The Long check rejects 19-digit strings past Long.MAX_VALUE, such as "9999999999999999999".
     * The positive pattern also rejects "0" and leading zeros like "007".
     */
    fun id(value:Any?,positive:Boolean=false):String?{ val raw=when(value){ is String->value; is Int->value.toString(); is Long->value.toString(); else->return null }; val pattern=if(positive)positiveId else unsignedId; return if(pattern.matches(raw)&&raw.toLongOrNull()!=null)raw else null }
    fun number(value:Any?):Int?=id(value)?.toIntOrNull()
    fun number(row:JSONObject,vararg names:String):Int?=names.firstNotNullOfOrNull{ number(row.opt(it)) }
    /**
     * Skips names that are missing, JSON null or an empty string.
     */
    fun first(row:JSONObject,vararg names:String):Any?=names.firstNotNullOfOrNull{ row.opt(it).takeIf{ value->value!=null&&value!=JSONObject.NULL&&value!="" } }
    fun truthy(value:Any?)=value!=null&&value!=JSONObject.NULL&&value!=false&&value!=0&&value!="0"&&value!=""
    /**
     * A row is eligible only if none of these flags is truthy; "0", false, 0 and empty count as
     * unset.
     */
    fun eligible(row:JSONObject)=listOf("censored","is_censored","locked","requires_purchase","requires_rental").none{ truthy(row.opt(it)) }
    fun text(value:Any?,secrets:List<String>,max:Int=256):String?{
        val raw=when(value){ is String->value; is Number->value.toString(); else->return null }
        // Input over 32,768 characters is refused outright rather than cut down.
        if(raw.length>32_768)return null
        val clean=controlCharacters.replace(raw," ").trim()
        if(clean.isEmpty()||privateText.containsMatchIn(clean))return null
        // Secrets under six characters reject only an exact case-insensitive match; longer ones
        // reject any text containing them, either raw or percent-encoded.
        if(secrets.any{ secret->secret.isNotEmpty()&&(if(secret.length<6)clean.equals(secret,true)else clean.contains(secret,true)||clean.contains(encode(secret),true)) })return null
        // Cuts by code points, so a surrogate pair is never split; text shorter than max is kept
        // whole.
        return clean.substring(0,clean.offsetByCodePoints(0,minOf(clean.codePointCount(0,clean.length),max)))
    }
    fun metadata(row:JSONObject,clean:(Any?,Int)->String?):LibraryMetadata{
        // Without a nested "info" object, the row itself is searched twice.
        val info=row.optJSONObject("info")?:row
        // Second form: "1:02:03" gives 1*3600+2*60+3 = 3723, while "1:75" fails because parts
        // after the first must be below 60.
        val duration=number(metadataValue(info,row,"duration_secs","duration_seconds"))?.toLong()
            ?:(metadataValue(info,row,"duration") as? String)?.split(':')?.map{ part->part.toLongOrNull() }
                ?.takeIf{ parts->parts.size in 2..3&&parts.all{ it!=null&&it>=0 }&&parts.drop(1).all{ it!!<60 } }
                ?.fold(0L){ total,part->total*60+part!! }
        return LibraryMetadata(clean(metadataValue(info,row,"plot","description","descr"),4_000),clean(metadataValue(info,row,"year","releasedate","release_date"),32),
            duration?.takeIf{ it in 0..604_800 },clean(metadataValue(info,row,"rating","rating_imdb","rating_kinopoisk"),32),
            clean(metadataValue(info,row,"genre","genres"),256),clean(metadataValue(info,row,"cast","actors"),1_000),clean(metadataValue(info,row,"director"),256))
    }
    private fun metadataValue(info:JSONObject,row:JSONObject,vararg names:String):Any?=first(info,*names)?:first(row,*names)
    /**
     * Matches a URL scheme, six colon-separated hex pairs, authorization/password/token followed
     * by = or :, or an email address.
     */
    private val privateText=Regex("(?i)(?:[a-z][a-z0-9+.-]*://)|(?:[0-9a-f]{2}:){5}[0-9a-f]{2}|(?:authorization|password|token)\\s*[=:]|\\b[A-Z0-9._%+\\-]+@[A-Z0-9.\\-]+\\.[A-Z]{2,}\\b")
    fun rows(payload:Any,max:Int=MAX_ROWS):List<JSONObject>{
        // Accepts a bare array or an object holding a "data" array.
        val array=when(payload){ is JSONArray->payload; is JSONObject->payload.optJSONArray("data"); else->null }?:fail()
        if(array.length()>max)throw LiveFailure(LiveError.LIMIT)
        // Any element that is not an object fails the whole payload.
        return List(array.length()){ i->array.optJSONObject(i)?:fail() }
    }
    /**
     * Scans without parsing. It tracks strings and escapes so that brackets inside quotes are not
     * counted, and it limits the body to 8 MiB, nesting to depth 32 and structural tokens to
     * 2,000,000.
     */
    fun boundJson(body:String,cancellation:LiveCancellation){
        if(body.length>8*1024*1024||body.toByteArray(Charsets.UTF_8).size>8*1024*1024)throw LiveFailure(LiveError.LIMIT)
        var index=0; var inString=false; var escaped=false; var depth=0; var tokens=0
        while(index<body.length){
            val character=body[index]
            // Checks for cancellation every 4,096 characters.
            if(index%4_096==0)cancellation.throwIfCancelled()
            if(inString){
                if(escaped)escaped=false else if(character=='\\')escaped=true else if(character=='"')inString=false
            }else{
                if(character=='"')inString=true
                if(character=='{'||character=='[')depth++
                if(character=='}'||character==']')depth--
                if(character in "{}[],:"&&++tokens>2_000_000||depth>32)throw LiveFailure(LiveError.LIMIT)
            }
            index++
        }
    }
    fun finite(uri:String,protocol:MediaProtocol,id:String):PlaybackSource{
        // Validates the address; the original uri is kept as the source.
        providerHttpUri(uri)
        // The timestamp is monotonic milliseconds taken from nanoTime.
        return PlaybackSource(uri,PlaybackContext(protocol,id,false,System.nanoTime()/1_000_000L))
    }
}
