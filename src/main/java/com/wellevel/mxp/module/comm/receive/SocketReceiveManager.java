package com.wellevel.mxp.module.comm.receive;

import com.wellevel.mxp.module.comm.bridge.BSocketManagerNew;
import com.wellevel.mxp.module.comm.socket.define.Decoder;
import com.wellevel.mxp.module.comm.socket.define.FrameHeader;
import com.wellevel.mxp.module.comm.socket.define.MappingRule;
import com.wellevel.mxp.module.comm.socket.define.parser.DecoderFactory;
import com.wellevel.mxp.module.comm.socket.define.parser.FrameHeaderDecoder;
import com.wellevel.mxp.module.comm.socket.define.parser.PacketHeader;
import com.wellevel.mxp.module.comm.socket.define.parser.RuleMapper;
import com.wellevel.mxp.module.comm.util.ByteConverter;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 데이터 수신을 담당하는 클래스
 * 
 */
public final class SocketReceiveManager
{
	private final String logTag = "MSocketReceiveManager";
	private final int maxBufferSize = 50000;

	// 수신 받은 패킷 데이터를 임시로 저장하는 버퍼
	// 패킷이 분할되는 경우가 있기때문에 임시로 저장한 후 데이터를 처리
	private byte[] buffer = null;

	// define
	private ArrayList<FrameHeader> headers = new ArrayList<FrameHeader>();
	private ArrayList<ArrayList<Decoder>> decoderChains = new ArrayList<ArrayList<Decoder>>();
	private ArrayList<MappingRule> mappingRules = new ArrayList<MappingRule>();
	private ArrayList<ArrayList<Decoder>> converterChains = new ArrayList<ArrayList<Decoder>>();

	// parser
	private FrameHeaderDecoder headerDecoder = FrameHeaderDecoder.create();
	private RuleMapper ruleMapper = RuleMapper.create();
	private DecoderFactory decoderFactory = DecoderFactory.create();

	public SocketReceiveManager()
	{

	}

	public final ArrayList<FrameHeader> getHeaders()
	{
		return this.headers;
	}

	/**
	 * 수신 처리에 사용되는 정의(헤더, 디코더 체인, 매핑 규칙) 초기화
	 */
	public final void reset()
	{
		this.headers.clear();
		this.decoderChains.clear();
		this.mappingRules.clear();
		this.converterChains.clear();
	}

	/**
	 * Stops at the first entry the decoder cannot parse, keeps the headers before it, and returns
	 * true either way.
	 */
	public final boolean loadHeaders(JSONArray items) throws JSONException
	{
		for (int i = 0, len = items.length(); i < len; i++)
		{
			JSONObject item = items.getJSONObject(i);
			FrameHeader header = this.headerDecoder.parse(item);

			if (header != null)
			{
				this.headers.add(header);
			}
			else
				break;
		}

		return true;
	}

	/**
	 * Any decoder that fails to build rejects its whole chain and stops loading with false; chains
	 * added before it remain.
	 */
	public final boolean loadDecoderChains(JSONArray srcItems) throws JSONException
	{
		for (int i = 0, length = srcItems.length(); i < length; i++)
		{
			JSONArray items = srcItems.getJSONArray(i);

			ArrayList<Decoder> chains = new ArrayList<Decoder>();
			for (int k = 0, count = items.length(); k < count; k++)
			{
				JSONObject decoder = items.getJSONObject(k);
				Decoder d = this.parseDecoder(decoder);

				if (d != null)
				{
					chains.add(d);
				}
				else
				{
					chains = null;
					break;
				}
			}

			if (chains != null)
				this.decoderChains.add(chains);
			else
				return false;
		}

		return true;
	}

	/**
	 * Stops at the first rule that fails to map and returns false, keeping the rules loaded before
	 * it.
	 */
	public final boolean loadMappingRules(JSONArray items) throws JSONException
	{
		for (int i = 0, length = items.length(); i < length; i++)
		{
			JSONObject item = items.getJSONObject(i);
			MappingRule rule = this.ruleMapper.map(item);
			if (rule != null)
			{
				this.mappingRules.add(rule);
			}
			else
				return false;
		}

		return true;
	}

	/**
	 * Same rules as loadDecoderChains, applied to the converter chains passed to the rule mapper.
	 */
	public final boolean loadConverterChains(JSONArray srcItems) throws JSONException
	{
		for (int i = 0, length = srcItems.length(); i < length; i++)
		{
			JSONArray items = srcItems.getJSONArray(i);

			ArrayList<Decoder> chains = new ArrayList<Decoder>();
			for (int k = 0, count = items.length(); k < count; k++)
			{
				JSONObject decoder = items.getJSONObject(k);
				Decoder d = this.parseDecoder(decoder);

				if (d != null)
				{
					chains.add(d);
				}
				else
				{
					chains = null;
					break;
				}
			}

			if (chains != null)
				this.converterChains.add(chains);
			else
				return false;
		}

		return true;
	}

	private Decoder parseDecoder(JSONObject item) throws JSONException
	{
		return this.decoderFactory.build(item);
	}

	// 수신 버퍼 처리 관련
	private synchronized void appendBuffer(byte[] data)
	{
		if (this.buffer == null)
		{
			this.buffer = data;
		}
		else if (this.buffer != null && this.buffer.length >= 0)
		{
			// Adding would pass the cap, so the pending bytes are dropped and the new chunk starts
			// a fresh buffer; the long cast keeps the sum from wrapping.
			if ((long) this.buffer.length + data.length > this.maxBufferSize)
			{
				this.buffer = data;
				return;
			}
			byte[] temp = new byte[this.buffer.length + data.length];
			System.arraycopy(this.buffer, 0, temp, 0, this.buffer.length);
			System.arraycopy(data, 0, temp, this.buffer.length, data.length);
			this.buffer = temp;
		}
	}

	private synchronized byte[] getBuffer()
	{
		return this.buffer;
	}

	private synchronized byte[] remainingAfterFrame()
	{
		if (this.buffer == null)
		{
			return new byte[0];
		}
		// Drops the first PacketHeader.frameEnd bytes and keeps the rest; with a frame ending at
		// byte 12 of a 30-byte buffer, the last 18 bytes remain. A buffer shorter than that gives
		// an empty array.
		int remaining = Math.max(0, this.buffer.length - PacketHeader.frameEnd);
		byte[] b = new byte[remaining];
		System.arraycopy(this.buffer, this.buffer.length - remaining, b, 0, remaining);
		return b;
	}

	public final synchronized void setBuffer(byte[] buff)
	{
		this.buffer = buff;

		// A buffer over the cap is discarded entirely rather than trimmed.
		if (buff != null && buff.length > this.maxBufferSize)
		{
			this.buffer = null;
		}
	}

	// 수신 데이터 파싱.
	public final JSONObject receive(byte[] data, BSocketManagerNew ctrl)
	{
		this.appendBuffer(data);

		byte[] currentBuff = this.getBuffer();

		// Headers are tried in load order. A null or empty decode moves on to the next header, and
		// so does any exception. If no header succeeds, null is returned and the buffer is kept
		// for the next call.
		for (int i = 0; i < this.headers.size(); i++)
		{
			try
			{
				byte[] buffer;
				FrameHeader header = this.headers.get(i);

				// Header 를 통한 파싱 and Encrypted 데이터 복호화.
				if ((buffer = this.headerDecoder.decode(header, currentBuff)) != null && buffer.length > 0)
				{
					// 각 디코더를 원본 데이터에 적용하여 처음으로 데이터가 바뀐 결과를 사용, 없으면 원본 사용
					byte[] decrypted = buffer;

					try
					{
						chainLoop:
						for (ArrayList<Decoder> chains : this.decoderChains)
						{
							for (Decoder d : chains)
							{
								// Every decoder receives the header-decoded bytes, not the output
								// of the previous decoder; the first result that differs from the
								// input wins and ends both loops.
								byte[] result = this.decoderFactory.decode(d, buffer);
								if (result != null && !Arrays.equals(result, buffer))
								{
									decrypted = result;
									break chainLoop;
								}
							}
						}
					}
					catch (Exception e)
					{
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log(this.logTag, e);

						// i runs from 0 to size-1, so it never equals size here and the exception
						// is always rethrown to the outer catch, which moves on to the next
						// header.
						if (i != this.headers.size())
						{
							throw e;
						}
						else
						{
							try
							{
								JSONObject err = new JSONObject();

								err.put("code", -3);
								err.put("message", "unable to parse the received data");

								ctrl.onJson(err);

								String message = String.format("parsing error %s", ByteConverter.toHexString(buffer, null));
								MxpLogger.getInstance().debug(message);
							}
							catch (JSONException je)
							{
								LogUtil.log(this.logTag, je);
							}

							decrypted = null;
						}
					}

					JSONObject json = null;
					try
					{
						for (MappingRule rule : this.mappingRules)
						{
							// Rules are tried in order and the first non-null mapping is used;
							// converter chains are passed along to be used while mapping.
							if ((json = this.ruleMapper.apply(rule, this.converterChains, decrypted)) != null)
							{
								break;
							}
						}
					}
					catch (Exception e)
					{
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log(this.logTag, e);
						throw e;
					}

					if (json != null)
					{
						// On success the frame's bytes are cut from the buffer, and the static
						// PacketHeader offset is reset for the next packet.
						byte[] b = this.remainingAfterFrame();

						this.setBuffer(b);
						PacketHeader.setOffset(0);

						return json;
					}
					else
					{
						// As above, i never reaches size inside the loop, so this error report is
						// not sent from here.
						if (i == this.headers.size())
						{
							try
							{
								JSONObject err = new JSONObject();

								err.put("code", -3);
								err.put("message", "unable to parse the received data");

								ctrl.onJson(err);

								String message = String.format("mapping error %s", ByteConverter.toHexString(buffer, null));
								MxpLogger.getInstance().debug(message);
							}
							catch (JSONException je)
							{
								LogUtil.log(this.logTag, je);
							}
						}
						// A header that decodes but fails to map still consumes the frame's bytes
						// and ends this call with null; later headers are not tried.
						byte[] b = this.remainingAfterFrame();

						currentBuff = this.getBuffer();

						this.setBuffer(b);
						PacketHeader.setOffset(0);
						return null;
					}
				}
			}
			catch (DataFormatException e)
			{
				MXPReportHandler.getInstance().reportException(e);

				LogUtil.log(this.logTag, e);
				continue;
			}
			catch (IOException e)
			{
				MXPReportHandler.getInstance().reportException(e);

				LogUtil.log(this.logTag, e);
				continue;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				MXPReportHandler.getInstance().reportException(e);

				LogUtil.log(this.logTag, e);
				continue;
			}
			catch (NumberFormatException e)
			{
				MXPReportHandler.getInstance().reportException(e);

				LogUtil.log(this.logTag, e);
				continue;
			}
			catch (Exception e) // exception 메세지 로깅
			{
				MXPReportHandler.getInstance().reportException(e);

				LogUtil.log(this.logTag, e);
				continue;
			}
		}
		return null;
	}
}
