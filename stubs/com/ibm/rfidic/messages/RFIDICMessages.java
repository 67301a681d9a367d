// Stand-in for the framework's message catalogue (the product library and its catalogue are not available):
// a message is shown as its number and its arguments.
package com.ibm.rfidic.messages;

import java.util.Arrays;

import com.ibm.rfidic.utils.messages.IMessage;

public class RFIDICMessages
{
	private RFIDICMessages()
	{
	}

	/**
	 * Returns message id with the given arguments. An Object[] is the argument list; a single
	 * List, Set or array argument is shown as "[a, b]".
	 */
	public static IMessage getMessage(int id, Object... args)
	{
		return new Message(id, args);
	}

	private static class Message implements IMessage
	{
		private final int id;

		private final String text;

		Message(int id, Object[] args)
		{
			this.id = id;
			StringBuilder b = new StringBuilder();
			if (args != null)
			{
				for (int i = 0; i < args.length; i++)
				{
					b.append(i == 0 ? "" : ", ").append(toText(args[i]));
				}
			}
			this.text = b.toString();
		}

		private static String toText(Object arg)
		{
			if (arg instanceof Object[])
			{
				return Arrays.deepToString((Object[]) arg);
			}
			if (arg != null && arg.getClass().isArray())
			{
				// primitive array
				StringBuilder b = new StringBuilder("[");
				for (int i = 0; i < java.lang.reflect.Array.getLength(arg); i++)
				{
					b.append(i == 0 ? "" : ", ").append(java.lang.reflect.Array.get(arg, i));
				}
				return b.append("]").toString();
			}
			return String.valueOf(arg);
		}

		public String getIdAndMessage()
		{
			return text.isEmpty() ? String.valueOf(id) : id + ": " + text;
		}

		public String getDescription()
		{
			return id + " description";
		}

		public String getSuggestion()
		{
			return "";
		}

		public String toString()
		{
			return getIdAndMessage();
		}
	}
}
